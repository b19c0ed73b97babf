/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.bd.top.apps.ram.cleaner;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.bd.top.apps.ram.cleaner.permission.C2D_MESSAGE";
  }
}
