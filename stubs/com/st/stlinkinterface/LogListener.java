/*
 * Stand-in for the USB driver's Java interface (see README): who takes the driver's log lines.
 */
package com.st.stlinkinterface;

public interface LogListener {
  void log(String message);
}
