package com.priberio.shaqdown;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
