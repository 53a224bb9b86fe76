package com.mycompany.simpleluaextension;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
