/*
 * Stand-in for the USB driver's Java interface (see README). The real one is native code talking
 * to the probes on the USB bus; this one reads the attached probes from the properties file named
 * by the system property stlink.probes (none when unset), again at each enumeration, in the format
 * of stubs/probes.properties. Each probe keeps its state for the life of the program: versions,
 * loader code, option bytes, whether it runs its loader, and its flash by address.
 */
package com.st.stlinkinterface;

import com.st.stlinkinterface.jni.STLinkDevInfo;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class StLinkInterface {
  private static final int SECTOR_SIZE = 0x400;
  private static final int MARKER = 0xA50027D3;

  /* Every probe seen so far; a handle is its index here */
  private final List<Probe> probes = new ArrayList<>();
  private final List<Probe> bus = new ArrayList<>();

  private static final class Probe {
    private final String serial;
    private final short productId;
    private final int hardware;
    private final int flashKiB;
    private final int deviceId;
    private final int flashOptions;
    private final int[] version = new int[4];
    private final byte[] optionBytes = new byte[22];
    private final Map<Long, Byte> flash = new HashMap<>();
    private byte firmware;
    private boolean loader;
    private boolean used;

    Probe(final String serial, final Properties file) {
      this.serial = serial;
      productId = (short) (int) Integer.decode(file.getProperty(serial + ".productId", "0x3748"));
      hardware = Integer.parseInt(file.getProperty(serial + ".hardware", "2"));
      flashKiB = Integer.parseInt(file.getProperty(serial + ".flashKiB", "128"));
      deviceId = Integer.decode(file.getProperty(serial + ".deviceId", "0x0410"));
      flashOptions = Integer.decode(file.getProperty(serial + ".flashOptions", "0"));
      final String code = file.getProperty(serial + ".firmware", "blank");
      firmware = code.equals("blank") ? (byte) 0xFF : (byte) code.charAt(0);
      final String[] numbers = file.getProperty(serial + ".version", "0.0.0").split("\\.");
      for (int i = 0; i < numbers.length; i++) {
        version[i] = Integer.parseInt(numbers[i]);
      }
      loader = firmware == (byte) 0xFF || Boolean.parseBoolean(file.getProperty(serial + ".loader"));
      Arrays.fill(optionBytes, (byte) 0xFF);
    }

    private ByteBuffer read(final long address, final int length) {
      final byte[] data = new byte[length];
      for (int i = 0; i < length; i++) {
        data[i] = flash.getOrDefault(address + i, (byte) 0xFF);
      }
      return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void erase(final long address, final long length) {
      for (long i = 0; i < length; i++) {
        flash.remove(address + i);
      }
    }
  }

  public int getDeviceCount() {
    final Properties file = new Properties();
    final String name = System.getProperty("stlink.probes");
    if (name != null) {
      try (Reader reader = new FileReader(name)) {
        file.load(reader);
      } catch (IOException e) {
        file.clear();
      }
    }
    bus.clear();
    for (String serial : file.getProperty("probes", "").split(",")) {
      final String id = serial.trim();
      if (!id.isEmpty()) {
        Probe probe = probes.stream().filter(p -> p.serial.equals(id)).findFirst().orElse(null);
        if (probe == null) {
          probe = new Probe(id, file);
          probes.add(probe);
        }
        probe.used = Boolean.parseBoolean(file.getProperty(id + ".used"));
        bus.add(probe);
      }
    }
    return bus.size();
  }

  /** Returns 1 when it filled info. */
  public int getDeviceInfo(final int ifId, final int index, final STLinkDevInfo info) {
    if (index < 0 || index >= bus.size()) {
      return 0;
    }
    final Probe probe = bus.get(index);
    info.m_enumUniqueID = probe.serial;
    info.m_productId = probe.productId;
    info.m_used = probe.used;
    return 1;
  }

  public String getPlatformName() {
    return System.getProperty("os.name");
  }

  /** Returns the handle of the opened probe; error 28 while another program holds it. */
  public int open(final int ifId, final int index, final boolean exclusive) throws StLinkException {
    final Probe probe = bus.get(index);
    if (probe.used) {
      throw new StLinkException(28);
    }
    return probes.indexOf(probe);
  }

  /** Fills the version and tells whether the probe runs its USB loader. */
  public boolean readVersion(final int handle, final VersionInfo info) throws StLinkException {
    final Probe probe = probes.get(handle);
    info.stlinkVersion = probe.version[0];
    info.jtagVersion = probe.version[1];
    info.swimVersion = probe.version[2];
    info.mscVersion = probe.version[3];
    info.vendorId = 0x0483;
    info.productId = probe.productId;
    return probe.loader;
  }

  public void goToUsbLoader(final int handle) throws StLinkException {
    probes.get(handle).loader = true;
  }

  /**
   * The loader's answer, little-endian: hardware version (1 byte), flash size in KiB (2), device
   * ID (2), firmware code (1), then the ID bytes.
   */
  public byte[] readLoaderInfo(final int handle) throws StLinkException {
    final Probe probe = probes.get(handle);
    final byte[] id = probe.serial.getBytes(StandardCharsets.US_ASCII);
    return ByteBuffer.allocate(6 + id.length).order(ByteOrder.LITTLE_ENDIAN)
        .put((byte) probe.hardware).putShort((short) probe.flashKiB).putShort((short) probe.deviceId)
        .put(probe.firmware).put(id).array();
  }

  public int readFlashOptions(final int handle) throws StLinkException {
    return probes.get(handle).flashOptions;
  }

  public void readOptionBytes(final int handle, final byte[] data, final int length) throws StLinkException {
    System.arraycopy(probes.get(handle).optionBytes, 0, data, 0, length);
  }

  /** Stores the bytes as they come: the probe's loader would decrypt them, this one never does. */
  public void writeMemory(final int handle, final long address, final byte[] data, final int length,
      final boolean encrypted) throws StLinkException {
    final Probe probe = probes.get(handle);
    for (int i = 0; i < length; i++) {
      probe.flash.put(address + i, data[i]);
    }
  }

  public void eraseFlash(final int handle, final long address, final long length) throws StLinkException {
    probes.get(handle).erase(address, length);
  }

  public void eraseSector(final int handle, final long address, final int count) throws StLinkException {
    probes.get(handle).erase(address, (long) count * SECTOR_SIZE);
  }

  /**
   * Leaves the loader. When the 16 bytes at the end of the image end with the marker word, the
   * probe installs the firmware code, option bytes and versions of the 1 KiB header and runs its
   * application; without the marker it stays in its loader.
   */
  public void exitLoader(final int handle) throws StLinkException {
    final Probe probe = probes.get(handle);
    final boolean v3 = probe.hardware >= 3;
    final int kiB = (probe.hardware == 2 && (probe.flashOptions & 1) == 1) ? 128 : probe.flashKiB;
    final long end = v3 ? 0x08008000L : 0x08000000L + ((long) kiB << 10) - 16;
    if (probe.read(end, 16).getInt(12) != MARKER) {
      return;
    }
    final ByteBuffer header = probe.read(v3 ? 0x08010000L : 0x08003C00L, 0x400);
    probe.firmware = header.get(32);
    header.position(48);
    header.get(probe.optionBytes);
    final int high = header.get(0x3FE) & 0xFF;
    final int low = header.get(0x3FF) & 0xFF;
    if (v3) {
      probe.version[0] = header.get(0x3F8);
      probe.version[1] = header.get(0x3FA);
      probe.version[2] = header.get(0x3F9);
      probe.version[3] = header.get(0x3FB);
    } else {
      probe.version[0] = high >> 4;
      probe.version[1] = (high & 0x0F) << 2 | low >> 6;
      probe.version[2] = low & 0x3F;
      probe.version[3] = 0;
    }
    probe.loader = false;
  }
}
