/*
 * Exposes two permission name strings as constants, grouped under the nested permission class.
 */
package ru.fenvatra.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.fenvatra.android.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="ru.fenvatra.android.name.permission.MAPS_RECEIVE";
    }
}
