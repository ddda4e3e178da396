/*
 * Holds a nested permission class whose one constant is a custom permission-name string.
 */
package com.lanreto.taxishare;

public final class Manifest {
    public Manifest() {
    }

    public static final class permission {
        public static final  String WAKE_LOCk = "com.vpool.taxishare.permission.WAKE_LOCk";
    }
}
