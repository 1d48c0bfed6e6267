package com.jalrovan.i.pet;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
