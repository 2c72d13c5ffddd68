/*
 * Declares a permission name constant used as a shared string.
 */
package com.galvano.platform.billing;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.galvano.lastdragon.permission.C2D_MESSAGE";
    }
}
