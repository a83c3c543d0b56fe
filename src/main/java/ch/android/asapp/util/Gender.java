package ch.android.asapp.util;

/**
 * Gender of a SAUL user; it picks the map pin.
 */
public enum Gender {
    MALE,
    FEMALE,
    ANDROID
}
