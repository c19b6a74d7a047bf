/*
 * Stand-in for the USB driver's Java interface (see README): one probe of the bus enumeration.
 */
package com.st.stlinkinterface.jni;

public class STLinkDevInfo {
  public String m_enumUniqueID;
  public short m_productId;
  /** Another program holds the probe. */
  public boolean m_used;
}
