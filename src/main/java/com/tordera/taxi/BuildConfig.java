package com.tordera.taxi;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
