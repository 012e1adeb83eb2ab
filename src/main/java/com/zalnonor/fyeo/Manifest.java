/*
 * Holds the package's custom permission name as a string constant.
 */
package com.zalnonor.fyeo;

public final class Manifest {

    public static final class permission {

        /**
         * The full name, package prefix included, lets callers declare or check this permission
         * without retyping it.
         */
        public static final String C2D_MESSAGE = "com.zalnonor.fyeo.permission.C2D_MESSAGE";
    }

}
