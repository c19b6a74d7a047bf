package com.st.stlinkupgrade.core;

/**
 * Placeholder: the data block that upgrade() writes to generation-1 probes is not to be had. This
 * one is blank, as long as the two 0x0C00-byte chunks upgrade() counts for it.
 */
final class StLinkV1Data {
  /**
   * 2 * 0x0C00 = 6144 bytes, all zero.
   */
  static final byte[] CONTENT = new byte[2 * 0x0C00];
}
