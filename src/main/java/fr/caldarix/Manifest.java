/*
 * Holds one custom permission name as a compile-time string constant.
 */
package fr.caldarix;

public final class Manifest {

  public static final class permission {
    public static final java.lang.String C2D_MESSAGE = "fr.caldarix.permission.C2D_MESSAGE";
  }
}
