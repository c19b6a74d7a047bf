package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.StLinkException;
import com.st.stlinkinterface.StLinkInterface;
import com.st.stlinkinterface.VersionInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One probe opened through the USB driver, and what was last read from it: the version, whether it
 * runs its USB loader, the loader's information and the flash options.
 */
final class StLinkSession {
  private final StLinkInterface device;
  /* The driver's handle of the open probe, -1 when closed */
  private int handle = -1;
  private VersionInfo deviceInfo;
  private boolean inDfuMode;
  private int hardwareVersion;
  private int flashSize;
  private int deviceId;
  private int flashOptions;
  byte firmwareChar;
  byte[] idBytes;

  StLinkSession(final StLinkInterface device) {
    this.device = device;
  }

  /**
   * Reads the version, so getDeviceInfo() answers right after.
   */
  void open(final int ifId, final int index, final boolean exclusive) throws StLinkException {
    // If open throws, the handle keeps its old value.
    handle = device.open(ifId, index, exclusive);
    readVersion();
  }

  void close() throws StLinkException {
    handle = -1;
  }

  boolean isOpen() {
    return handle >= 0;
  }

  VersionInfo getDeviceInfo() {
    return deviceInfo;
  }

  /**
   * Makes a new VersionInfo each time, so one taken before stays as it was.
   */
  void readVersion() throws StLinkException {
    final VersionInfo version = new VersionInfo();
    // The driver's answer tells whether the probe runs its loader. Both fields change only after
    // the read succeeds, so a failed read keeps the old ones.
    inDfuMode = device.readVersion(handle, version);
    deviceInfo = version;
  }

  boolean isInDfuMode() {
    return inDfuMode;
  }

  void goToUsbLoader() throws StLinkException {
    device.goToUsbLoader(handle);
  }

  void readLoaderInfo() throws StLinkException {
    // The fixed part is 6 bytes, little-endian; a shorter answer throws BufferUnderflowException.
    final ByteBuffer info = ByteBuffer.wrap(device.readLoaderInfo(handle)).order(ByteOrder.LITTLE_ENDIAN);
    // The masks read the fields unsigned: byte 0xFF gives 255, not -1, and short 0x8000 gives
    // 32768.
    hardwareVersion = info.get() & 0xFF;
    flashSize = info.getShort() & 0xFFFF;
    deviceId = info.getShort() & 0xFFFF;
    firmwareChar = info.get();
    // Whatever follows the 6 fixed bytes; empty when the answer is exactly 6 bytes long.
    idBytes = new byte[info.remaining()];
    info.get(idBytes);
  }

  int getHardwareVersion() {
    return hardwareVersion;
  }

  /**
   * In KiB.
   */
  int getFlashSize() {
    return flashSize;
  }

  int getDeviceId() {
    return deviceId;
  }

  void readFlashOptions() throws StLinkException {
    flashOptions = device.readFlashOptions(handle);
  }

  int getFlashOptions() {
    return flashOptions;
  }

  void readOptionBytes(final byte[] data, final int length) throws StLinkException {
    device.readOptionBytes(handle, data, length);
  }

  void writeMemory(final long address, final byte[] data, final int length, final boolean encrypted) throws StLinkException {
    device.writeMemory(handle, address, data, length, encrypted);
  }

  void eraseFlash(final long address, final long length) throws StLinkException {
    device.eraseFlash(handle, address, length);
  }

  void eraseSector(final long address, final int count) throws StLinkException {
    device.eraseSector(handle, address, count);
  }

  /**
   * The probe leaves its loader; the version is read again, so getDeviceInfo() reports the
   * installed firmware.
   */
  void exitDfuMode() throws StLinkException {
    device.exitLoader(handle);
    readVersion();
  }
}
