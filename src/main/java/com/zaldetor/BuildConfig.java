package com.zaldetor;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
