/*
 * Holds the engineer permission name as a constant for other code to reference.
 */
package com.cymerio.engineermode;

public final class Manifest {
    public static final class permission {
        /**
         * Allows engineer.
         */
        public static final String ENGINEER = "android.permission.ENGINEER";
    }
}
