package com.ralvotix.kaililong01.hhjd;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
