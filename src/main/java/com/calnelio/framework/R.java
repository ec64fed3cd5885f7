package com.calnelio.framework;

public final class R {

    public static final class layout {
        public static final int main = 2130903076;
        public static final int simple_loading = 2130903090;
    }

    public static final class string {
        public static final int app_name = 2131034112;
    }
}
