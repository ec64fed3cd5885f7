/*
 * Holds five booleans fixed at construction. They are private and final, and the class has no
 * getters, so an instance keeps only the values its constructor received.
 */
package com.calnelio.reference.model;

/**
 * Five window flags, kept in argument order; nothing reads them.
 */
public class WindowConfiguration {
    private final boolean flag1;
    private final boolean flag2;
    private final boolean flag3;
    private final boolean flag4;
    private final boolean flag5;

    public WindowConfiguration(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.flag4 = flag4;
        this.flag5 = flag5;
    }
}
