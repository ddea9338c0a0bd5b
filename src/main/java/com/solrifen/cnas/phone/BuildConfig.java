package com.solrifen.cnas.phone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
