package ru.fenvatra.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
