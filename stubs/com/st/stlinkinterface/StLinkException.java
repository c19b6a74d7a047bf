/*
 * Stand-in for the USB driver's Java interface (see README): the error a driver call reports.
 */
package com.st.stlinkinterface;

public class StLinkException extends Exception {
  private final long errorCode;

  public StLinkException(final long errorCode) {
    super("ST-Link error " + errorCode);
    this.errorCode = errorCode;
  }

  public long getErrorCode() {
    return errorCode;
  }
}
