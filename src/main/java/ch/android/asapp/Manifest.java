/*
 * Holds the app's permission name as a compile-time constant.
 */
package ch.android.asapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ch.android.asapp.permission.C2D_MESSAGE";
    }
}
