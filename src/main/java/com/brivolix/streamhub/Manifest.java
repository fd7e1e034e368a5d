/*
 * Holds one permission-name string constant in a nested class.
 */
package com.brivolix.streamhub;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.brivolix.valleypass.permission.C2D_MESSAGE";
  }
}
