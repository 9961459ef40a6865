/*
 * Holds one custom permission name as a constant, grouped like Android's Manifest.permission
 * class.
 */
package com.dalderel.PowerMatrix_Android;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.dalderel.PowerMatrix_Android.permission.C2D_MESSAGE";
    }
}
