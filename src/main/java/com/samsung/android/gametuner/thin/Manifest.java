/*
 * Holds this app's package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.samsung.android.gametuner.thin;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.samsung.android.gametuner.thin.permission.C2D_MESSAGE";
    }
}
