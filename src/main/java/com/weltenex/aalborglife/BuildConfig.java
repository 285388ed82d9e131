package com.weltenex.aalborglife;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
