package com.evdebex.chitchat;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
