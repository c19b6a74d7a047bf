/*
 * Holds the 22-byte option block of an ST-Link and turns pending setting changes into the bytes to
 * write. readOptionBytes fills the buffer with 0xFF and then, for hardware version 2 or later,
 * with the device's current values. The setters only record what should change. toBytes then
 * applies those changes onto the buffer in a fixed order: max current, volume name, invalidation,
 * version tag, USB power and lock flags, and finally the validity marker in byte 20. Call
 * readOptionBytes before toBytes; otherwise the buffer starts as all zeros.
 */
package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.StLinkException;

public final class OptionBytes {

  /**
   * Working buffer. toBytes edits it in place and returns this same array, so a second call
   * applies the pending changes again on top of the first result.
   */
  private byte[] optionData;
  /**
   * -1 leaves bytes 0 and 1 unchanged. Any other value is halved into byte 1; for example 500 is
   * stored as 250 (0xFA).
   */
  private int maxCurrent;
  private boolean invalidated;
  private boolean hasVersionTag;
  /**
   * A first byte of 0 means no name was set. When set, all 11 bytes are copied to offsets 3 to 13.
   */
  private byte[] volumeName;
  private byte[] versionTag;
  private boolean clearTagFlag;
  private boolean forceVolume;

  /* 0 = unchanged, 1 = set, 2 = cleared */
  private byte usbPowerState = 0;
  /**
   * Uses the same 0/1/2 encoding as usbPowerState and drives bit 1 of byte 21.
   */
  private byte lockState = 0;

  public OptionBytes() {
    /* Reserved area of the ST-Link option bytes content */
    optionData = new byte[22];

    maxCurrent = -1;
    invalidated = false;
    hasVersionTag = false;
    clearTagFlag = false;
    volumeName = new byte[11];
    volumeName[0] = 0;
    versionTag = new byte[4];
    forceVolume = false;
  }

  public final void readOptionBytes(final StLinkSession session) throws StLinkException {

    /* Initialize structure with defaults */
    for (int i = 0; i < 22; i++) {
      // If session is null or the hardware version is below 2, the buffer keeps these 0xFF
      // defaults.
      optionData[i] = (byte) -1;
    }

    if (session != null && session.getHardwareVersion() >= 2) {
      session.readOptionBytes(optionData, 22);
    }
  }

  public final byte[] toBytes() {

    /* Max current */
    if (maxCurrent != -1) {
      optionData[0] = 0x50;
      optionData[1] = (byte) (maxCurrent / 2);
    }

    /* Volume name */
    if (volumeName[0] != 0) {
      optionData[2] = 0x56;
      System.arraycopy(volumeName, 0, optionData, 3, 11);
    } else if (forceVolume) {
      if (optionData[2] != 0x56) {
        optionData[2] = 0x56;
        optionData[3] = 0x55;
        optionData[4] = 0x4E;
        optionData[5] = 0x44;
        optionData[6] = 0x45;
        optionData[7] = 0x46;
        optionData[8] = 0x49;
        optionData[9] = 0x4E;
        optionData[10] = 0x45;
        optionData[11] = 0x44;
        optionData[12] = 0x20;
        optionData[13] = 0x20;
      }
    } else if (optionData[15] != 0x42 &&
        optionData[2] == 0x56 &&
        optionData[3] == 0x44 &&
        optionData[4] == 0x49 &&
        optionData[5] == 0x53 &&
        optionData[6] == 0x5F &&
        optionData[7] == 0x46 &&
        optionData[8] == 0x37 &&
        optionData[9] == 0x34 &&
        optionData[10] == 0x36 &&
        optionData[11] == 0x4E &&
        optionData[12] == 0x47) {
      // setVersionTag sets hasVersionTag, so the version tag step below writes byte 15 and bytes
      // 16 to 19.
      setVersionTag("0815");
    } else if (optionData[2] == 0x56 &&
        optionData[3] == 0x4E &&
        optionData[4] == 0x4F &&
        optionData[5] == 0x44 &&
        optionData[6] == 0x45 &&
        optionData[7] == 0x5F &&
        optionData[8] == 0x46 &&
        optionData[9] == 0x34 &&
        optionData[10] == 0x31 &&
        optionData[11] == 0x33 &&
        optionData[12] == 0x5A &&
        optionData[13] == 0x48) {
      optionData[15] = 0x42;
      setVersionTag("0742");
    }

    /* Invalidate the volume name */
    if (invalidated) {
      // This runs after the volume name step, so it overrides any 0x56 marker written above.
      optionData[2] = (byte) 0xFF;
    }

    /* Version tag */
    if (clearTagFlag) {
      // Clearing takes precedence over a version tag, even one queued by the pattern checks above.
      optionData[15] = 0x20;
    } else if (hasVersionTag) {
      optionData[15] = 0x42;
      System.arraycopy(versionTag, 0, optionData, 16, 4);
    }

    /* Clear reserved bits */
    if (optionData[20] != 0x46) {
      optionData[21] = (byte) 0x00;
    }

    /* USB power */
    if (usbPowerState == 1) {
      optionData[21] |= 0x01;
    }
    if (usbPowerState == 2) {
      optionData[21] &= ~0x01;
    }

    /* Lock */
    if (lockState == 1) {
      optionData[21] |= 0x02;
    }
    if (lockState == 2) {
      optionData[21] &= ~0x02;
    }

    /* Validate reserved data area if not empty */
    if (optionData[21] == 0) {
      optionData[20] = (byte) 0xFF;
      optionData[21] = (byte) 0xFF;
    } else {
      optionData[20] = 0x46;
    }

    return optionData;
  }

  /**
   * The name must have at least 11 characters, or indexing past the array throws. Only the low 8
   * bits of each char are kept.
   */
  public final void setVolumeName(final String name) {
    final char[] toCopyChars = name.toCharArray();
    for (int i = 0; i < 11; i++) {
      this.volumeName[i] = (byte) toCopyChars[i];
    }
  }

  public final void invalidate() {
    invalidated = true;
  }

  public final void setClearTag() {
    clearTagFlag = true;
  }

  /**
   * Copies at most 4 chars and pads the rest with 0x30. For example, "12" becomes '1', '2', 0x30,
   * 0x30, and "ABCDEF" is cut to "ABCD".
   */
  public final void setVersionTag(final String tag) {
    hasVersionTag = true;
    final char[] toCopyChars = tag.toCharArray();
    int length = toCopyChars.length;
    /* Copy but truncate to 4 bytes */
    if (length > 4) {
      length = 4;
    }
    for (int i = 0; i < length; i++) {
      this.versionTag[i] = (byte) toCopyChars[i];
    }
    for (int i = length; i < 4; i++) {
      this.versionTag[i] = (byte) 0x30;
    }
  }

  public final void setMaxCurrent(final int maxCurrent) {
    this.maxCurrent = maxCurrent;
  }

  public final void setUsbPower(final boolean state) {
    if (state) {
      usbPowerState = 1;
    } else {
      usbPowerState = 2;
    }
  }

  /**
   * Package-private; StLinkDevice resets it in connect and sets it for blank probes in upgrade.
   */
  final void setForceVolume(final boolean force) {

    forceVolume = force;
  }

  public final void setLockState(final boolean state) {
    if (state) {
      lockState = 1;
    } else {
      lockState = 2;
    }
  }
}
