/*
 * Checks the bytes OptionBytes.toBytes() gives for each setter: max current in bytes 0 and 1,
 * volume name from byte 2, version tag from byte 15, and power and lock flags in bytes 20 and 21.
 * Several tests write into an array that toBytes() returned and then call toBytes() again, relying
 * on the next call to see and update that same array.
 */
package com.st.stlinkupgrade.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * toBytes() merges the pending edits into the option block read from the probe (all 0xFF here).
 */
public class OptionBytesTest {
  private final OptionBytes optionBytes = new OptionBytes();

  @Before
  public void readDefaults() throws Exception {
    optionBytes.readOptionBytes(null);
  }

  @Test
  public void maxCurrentAndVolumeName() {
    optionBytes.setMaxCurrent(301);
    optionBytes.setVolumeName("MY_VOLUME01");
    final byte[] data = optionBytes.toBytes();
    // A limit of 301 is expected as 0x50 in byte 0 and 150 in byte 1, and the name comes back
    // behind a 'V' in bytes 2 to 13.
    assertEquals(0x50, data[0]);
    assertEquals((byte) 150, data[1]);
    assertEquals("VMY_VOLUME01", text(data, 2, 14));
    // Nothing set in byte 21: the reserved area stays unmarked.
    assertEquals(-1, data[20]);
    assertEquals(-1, data[21]);
  }

  @Test
  public void forcedVolumeOnlyWhenNoneIsSet() {
    optionBytes.setForceVolume(true);
    // Forcing with no name set gives the placeholder, padded with spaces to twelve bytes.
    assertEquals("VUNDEFINED  ", text(optionBytes.toBytes(), 2, 14));
    final byte[] data = optionBytes.toBytes();
    // A name put into the block itself replaces the forced placeholder on the next call.
    System.arraycopy(bytes("VKEPT_NAME_"), 0, data, 2, 11);
    assertEquals("VKEPT_NAME_", text(optionBytes.toBytes(), 2, 13));
  }

  @Test
  public void knownVolumeNamesSetTheirVersionTag() {
    final byte[] data = optionBytes.toBytes();
    System.arraycopy(bytes("VDIS_F746NG"), 0, data, 2, 11);
    optionBytes.toBytes();
    // The tag shows up in the array written earlier, once toBytes() runs again on it; the second
    // case uses an OptionBytes that never read the probe and a twelve-character name.
    assertEquals("B0815", text(data, 15, 20));

    final OptionBytes nucleo = new OptionBytes();
    final byte[] nucleoData = nucleo.toBytes();
    System.arraycopy(bytes("VNODE_F413ZH"), 0, nucleoData, 2, 12);
    nucleo.toBytes();
    assertEquals("B0742", text(nucleoData, 15, 20));
  }

  @Test
  public void invalidateAndClearTag() {
    optionBytes.setVersionTag("12");
    optionBytes.invalidate();
    final byte[] data = optionBytes.toBytes();
    // After invalidate(), byte 2 reads 0xFF while the tag set before it still lands in bytes 15 to
    // 19.
    assertEquals(-1, data[2]);
    assertEquals("B1200", text(data, 15, 20));
    optionBytes.setClearTag();
    assertEquals(0x20, optionBytes.toBytes()[15]);
  }

  @Test
  public void usbPowerAndLockBitsCarryTheMark() {
    optionBytes.setUsbPower(true);
    optionBytes.setLockState(true);
    byte[] data = optionBytes.toBytes();
    // Either flag sets the mark in byte 20; usb power is bit 0 and lock is bit 1 of byte 21, and
    // with both off the two bytes go back to 0xFF.
    assertArrayEquals(new byte[] {0x46, 0x03}, Arrays.copyOfRange(data, 20, 22));
    optionBytes.setUsbPower(false);
    data = optionBytes.toBytes();
    assertArrayEquals(new byte[] {0x46, 0x02}, Arrays.copyOfRange(data, 20, 22));
    optionBytes.setLockState(false);
    data = optionBytes.toBytes();
    assertArrayEquals(new byte[] {-1, -1}, Arrays.copyOfRange(data, 20, 22));
  }

  private static byte[] bytes(final String text) {
    return text.getBytes(StandardCharsets.US_ASCII);
  }

  /**
   * to is exclusive, so text(data, 2, 14) reads twelve bytes.
   */
  private static String text(final byte[] data, final int from, final int to) {
    return new String(data, from, to - from, StandardCharsets.US_ASCII);
  }
}
