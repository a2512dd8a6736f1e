/*
 * Holds the package-scoped C2D_MESSAGE permission name as a string constant.
 */
package com.elnonix.background;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.elnonix.background.permission.C2D_MESSAGE";
  }
}
