package ch.android.asapp;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
