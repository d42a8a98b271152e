package com.widget.bass;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
