/*
 * Holds the app's custom push-message permission name as one string constant.
 */
package com.syrotro.smartinvoice;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.syrotro.smartinvoice.permission.JPUSH_MESSAGE";
  }
}
