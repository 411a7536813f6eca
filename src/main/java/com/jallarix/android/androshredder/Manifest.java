/*
 * Holds the fully qualified name of the C2D_MESSAGE permission as a compile-time string constant.
 */
package com.jallarix.android.androshredder;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.jallarix.android.androshredder.permission.C2D_MESSAGE";
    }
}
