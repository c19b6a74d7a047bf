/*
 * Stand-in for the USB driver's Java interface (see README): the versions and USB IDs a probe
 * reports.
 */
package com.st.stlinkinterface;

public class VersionInfo {
  public int stlinkVersion;
  public int jtagVersion;
  public int swimVersion;
  public int mscVersion;
  public int bridgeVersion;
  public int extraVersion;
  public short vendorId;
  public short productId;
}
