package com.valvirio.motmglobal;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
