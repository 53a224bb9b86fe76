package com.symetix.ShaqDown;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
