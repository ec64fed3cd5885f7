package com.calnelio.framework.networking;

public final class R {
    public static final class layout {
        public static final int main = 0x7f030024;
        public static final int simple_loading = 0x7f030032;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
    }
}
