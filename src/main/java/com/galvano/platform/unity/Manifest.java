/*
 * Exposes the app's C2D_MESSAGE permission name as a compile-time constant for this package.
 */
package com.galvano.platform.unity;

public final class Manifest {

  public static final class permission {
    public static final String C2D_MESSAGE = "com.galvano.lastdragon.permission.C2D_MESSAGE";
  }

}
