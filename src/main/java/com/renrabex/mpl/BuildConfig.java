package com.renrabex.mpl;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
