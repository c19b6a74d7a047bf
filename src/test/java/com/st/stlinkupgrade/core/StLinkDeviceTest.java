/*
 * Runs StLinkDevice.connect() and upgrade() against probes described in a properties file, through
 * a driver subclass that copies each writeMemory() block into a map keyed by address and can fail
 * one chosen address with error 18. The tests check the codes returned for probes that can't be
 * upgraded, the type each loader firmware code maps to, and the addresses, lengths and header
 * bytes written for generation 1, 2 and 3 probes. Keys left unset take the stub's defaults:
 * product 0x3748, hardware 2, 128 KiB flash, device 0x0410, and a blank probe that runs its
 * loader.
 */
package com.st.stlinkupgrade.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.st.stlinkinterface.StLinkException;
import com.st.stlinkinterface.StLinkInterface;
import com.st.stlinkupgrade.ProbeFile;
import com.st.stlinkupgrade.app.DeviceManager;
import com.st.stlinkupgrade.gui.MainWindow;

/**
 * connect() and upgrade() on the probes of the driver stand-in; what upgrade() writes is recorded
 * by address.
 */
public class StLinkDeviceTest {
  /**
   * Eleven firmware codes, each becoming a probe with that serial and code at version 2.27.6.
   */
  private static final String LETTERS = "JSMBAECDLOU";
  private final Map<Long, byte[]> writes = new HashMap<>();
  private DeviceManager manager;
  /**
   * Address at which the driver throws; left at 0 it matches none of the flash addresses written
   * here.
   */
  private long failAt;

  @Before
  public void probes() throws Exception {
    // split("") yields one serial per letter, listed ahead of the named probes; each named probe
    // lists only the keys it changes from the defaults.
    final StringBuilder probes = new StringBuilder("probes=" + String.join(",", LETTERS.split("")) + ","
        + "OLD,SMALL,SMALL3,V3ID,V3,OLDLOADER,CORRUPT,BLANK,M29,B63,V1,RESERVED\n");
    for (char letter : LETTERS.toCharArray()) {
      probes.append(letter).append(".firmware=").append(letter).append("\n").append(letter).append(".version=2.27.6\n");
    }
    probes.append("OLD.firmware=J\nOLD.version=2.17.5\n"
        + "SMALL.firmware=J\nSMALL.loader=true\nSMALL.flashKiB=32\n"
        + "SMALL3.productId=0x374E\nSMALL3.hardware=3\nSMALL3.flashKiB=256\nSMALL3.deviceId=0x0452\nSMALL3.firmware=E\nSMALL3.loader=true\n"
        + "V3ID.productId=0x374E\nV3ID.hardware=3\nV3ID.flashKiB=1024\nV3ID.firmware=E\nV3ID.loader=true\n"
        + "V3.productId=0x374E\nV3.hardware=3\nV3.flashKiB=1024\nV3.deviceId=0x0452\nV3.firmware=E\nV3.version=3.0.0.0\nV3.loader=true\n"
        + "OLDLOADER.hardware=3\nOLDLOADER.flashKiB=1024\nOLDLOADER.deviceId=0x0449\nOLDLOADER.firmware=E\nOLDLOADER.loader=true\n"
        + "CORRUPT.firmware=X\nCORRUPT.loader=true\n"
        + "M29.firmware=M\nM29.version=2.29.7\n"
        + "B63.productId=0x374B\nB63.firmware=J\nB63.version=2.63.0\n"
        + "V1.productId=0x3744\nV1.hardware=1\nV1.firmware=M\nV1.version=1.12.3\nV1.loader=true\n"
        + "RESERVED.firmware=J\nRESERVED.version=2.27.0\nRESERVED.flashKiB=64\nRESERVED.flashOptions=2\n");
    ProbeFile.use(probes.toString());
    manager = new DeviceManager(new MainWindow(), new StLinkInterface() {
      @Override
      public void writeMemory(final int handle, final long address, final byte[] data, final int length,
          final boolean encrypted) throws StLinkException {
        // The check comes before recording, so a failed address leaves no entry; a copy of the
        // first length bytes is kept, a later write to the same address replaces it, and super
        // still stores the bytes so exitLoader() finds header and marker.
        if (address == failAt) {
          throw new StLinkException(18);
        }
        writes.put(address, Arrays.copyOf(data, length));
        super.writeMemory(handle, address, data, length, encrypted);
      }
    });
  }

  @Test
  public void connectRefusesWhatItCanNotUpgrade() {
    // OLD has jtag version 17 and gets 50; the rest get 52: SMALL has 32 KiB, SMALL3 256 KiB on
    // hardware 3, V3ID the default device ID on hardware 3, OLDLOADER device 0x0449 with the
    // default product, CORRUPT code X.
    assertEquals(50, connect("OLD", false, 0, false));
    assertEquals(52, connect("SMALL", false, 0, false));
    assertEquals(52, connect("SMALL3", false, 0, false));
    assertEquals(52, connect("V3ID", false, 0, false));
    assertEquals(52, connect("OLDLOADER", false, 0, false));
    assertEquals(52, connect("CORRUPT", false, 0, false));
  }

  @Test
  public void connectMapsLoaderCodesToTypes() throws Exception {
    // Expected type per letter of LETTERS, in order: J 2, S 3, M 4, B 5, A 6, E 7, C 6, D 5, L 2,
    // O 4, U 3.
    final int[] types = {2, 3, 4, 5, 6, 7, 6, 5, 2, 4, 3};
    for (int i = 0; i < types.length; i++) {
      final String letter = LETTERS.substring(i, i + 1);
      assertEquals(0, connect(letter, false, 0, false));
      assertEquals(letter, types[i], device(letter).getMode());
    }
    // A legacy letter goes back into the header as it was read.
    device("L").upgrade();
    assertEquals('L', writes.get(0x08003C00L)[32]);
  }

  @Test
  public void connectChecksTheRequestedUpgrade() {
    // With upgrade set, type 0 is refused for a blank board and type 4 becomes its mode; M is type
    // 4 so asking for 2 fails, and M29 at 2.29.7 gets 53 unless force is set.
    assertEquals(52, connect("BLANK", true, 0, false));
    assertEquals(0, connect("BLANK", true, 4, false));
    assertEquals(4, device("BLANK").getMode());
    assertEquals(52, connect("M", true, 2, false));
    assertEquals(53, connect("M29", true, 4, false));
    assertEquals(0, connect("M29", true, 4, true));
    // Product 0x374B with jtag 63 is type 5 and takes any requested type.
    assertEquals(0, connect("B63", true, 2, false));
    assertEquals(5, device("B63").getMode());
  }

  @Test
  public void upgradeRefusesWhatDoesNotFit() throws Exception {
    connect("M", false, 0, false);
    // Type 2 is requested for the type 4 probe M; RESERVED has 64 KiB flash, flash options 2 and
    // version 2.27.0.
    device("M").setRequestedFirmware(2);
    assertEquals(52, upgrade("M"));
    connect("RESERVED", false, 0, false);
    assertEquals(52, upgrade("RESERVED"));
    // A blank board with no type chosen has no image.
    connect("BLANK", false, 0, false);
    assertEquals(52, upgrade("BLANK"));
    // None of the three refusals reaches writeMemory().
    assertTrue(writes.isEmpty());
  }

  @Test
  public void upgradeWritesGeneration2Layout() throws Exception {
    connect("M", false, 0, false);
    device("M").upgrade();
    assertFalse(Arrays.equals(new byte[0x0C00], writes.get(0x08004000L)));
    // The 30000-byte image ends with 2352 bytes, written alone.
    assertEquals(2352, writes.get(0x0800AC00L).length);
    final byte[] header = writes.get(0x08003C00L);
    assertEquals('M', header[32]);
    // The stub decodes the last two header bytes as 0x27 >> 4 = 2, (0x27 & 0x0F) << 2 | 0x47 >> 6
    // = 29 and 0x47 & 0x3F = 7, so version 2.29.7.
    assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1, 0x27, 0x47}, Arrays.copyOfRange(header, 0x3F8, 0x400));
    assertEquals('O', writes.get(0x0801F800L)[32]);
    // 128 KiB of flash ends at 0x08020000, so the 16-byte block sits at 0x0801FFF0 and bytes 12 to
    // 15 hold the marker word 0xA50027D3 in little-endian order.
    assertArrayEquals(new byte[] {(byte) 0xD3, 0x27, 0x00, (byte) 0xA5}, Arrays.copyOfRange(writes.get(0x0801FFF0L), 12, 16));
    // A failed image or header write fails the upgrade.
    for (long address : new long[] {0x08004000L, 0x08003C00L}) {
      // The same probe is upgraded again for each failing address; error 18 comes from the
      // overridden writeMemory().
      failAt = address;
      assertEquals(18, upgrade("M"));
    }
  }

  @Test
  public void upgradeWritesGeneration3Layout() throws Exception {
    connect("V3", false, 0, false);
    device("V3").upgrade();
    // The 0x0C00-byte chunk at 0x08020000 is expected to be all zero.
    assertArrayEquals(new byte[0x0C00], writes.get(0x08020000L));
    final byte[] header = writes.get(0x08010000L);
    assertEquals('E', header[32]);
    // For hardware 3 the stub reads bytes 0x3F8, 0x3FA, 0x3F9 and 0x3FB as the four versions, here
    // 3, 1, 0 and 1.
    assertArrayEquals(new byte[] {3, 0, 1, 1, 0, 0, 0, 0}, Arrays.copyOfRange(header, 0x3F8, 0x400));
    // Generation 3 puts the marker block at 0x08008000 and writes nothing at 0x0801F800.
    assertArrayEquals(new byte[] {(byte) 0xD3, 0x27, 0x00, (byte) 0xA5}, Arrays.copyOfRange(writes.get(0x08008000L), 12, 16));
    assertFalse(writes.containsKey(0x0801F800L));
  }

  @Test
  public void upgradeWritesGeneration1Block() throws Exception {
    connect("V1", false, 0, false);
    device("V1").upgrade();
    // Two chunks of StLinkV1Data.CONTENT back to back: 0x0800D000 + 0x0C00 = 0x0800DC00.
    assertEquals(0x0C00, writes.get(0x0800D000L).length);
    assertEquals(0x0C00, writes.get(0x0800DC00L).length);
    // Decoded as 0x13 >> 4 = 1, (3 << 2) | 0x44 >> 6 = 13 and 0x44 & 0x3F = 4, so version 1.13.4.
    assertArrayEquals(new byte[] {0x13, 0x44}, Arrays.copyOfRange(writes.get(0x08003C00L), 0x3FE, 0x400));
  }

  private StLinkDevice device(final String serial) {
    for (int i = 0; i < manager.getDeviceCount(); i++) {
      if (manager.getDevice(i).getStlinkId().equals(serial)) {
        return manager.getDevice(i);
      }
    }
    // Fails the test, naming the serial, when no listed probe has it.
    throw new AssertionError(serial);
  }

  private long connect(final String serial, final boolean upgrade, final int type, final boolean force) {
    try {
      device(serial).connect(serial, upgrade, type, force);
      return 0;
    } catch (Exception e) {
      // Any other exception fails the cast, so only driver errors become codes.
      return ((StLinkException) e).getErrorCode();
    }
  }

  private long upgrade(final String serial) {
    try {
      device(serial).upgrade();
      return 0;
    } catch (StLinkException e) {
      return e.getErrorCode();
    }
  }
}
