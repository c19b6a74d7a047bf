/*
 * Drives one ST-Link probe through connection and firmware upgrade. connect finds the probe by
 * serial number, opens a session and moves it into loader (DFU) mode. It then checks flash size
 * and device ID and maps the loader's firmware code to a type number. Those results are kept in
 * fields (firmwareType, legacyVariant, altLayout, flashSize, extraFlashSize, deviceInfo,
 * firmwareInfo). upgrade reads them to choose a bundled binary, write it in chunks, write a 1 KB
 * header carrying the option bytes, and finally write a marker word. connect must succeed, and
 * setRequestedFirmware be called, before upgrade. reset leaves DFU mode. Messages and progress
 * steps go to the DeviceManager.
 */
package com.st.stlinkupgrade.core;

import com.st.stlinkinterface.LogListener;
import com.st.stlinkinterface.StLinkException;
import com.st.stlinkinterface.StLinkInterface;
import com.st.stlinkinterface.VersionInfo;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkupgrade.app.DeviceManager;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Implements LogListener by forwarding every message to the DeviceManager passed to the
 * constructor.
 */
public final class StLinkDevice implements LogListener {
  private StLinkInterface device;
  /* session is a wrapper around device */
  private StLinkSession session;
  private OptionBytes optionBytes;
  private VersionInfo firmwareInfo;
  private VersionInfo deviceInfo;
  private DeviceManager progressListener;
  private int upgradeStep = 0;
  /* used for upgrade and device info */
  private int firmwareType;
  /**
   * Set by setRequestedFirmware. 0 or 1 makes upgrade use the detected firmwareType.
   */
  private int requestedFirmware;
  private String statusText = "";
  private boolean connected;
  private boolean upgrading;
  private String deviceName = "ST-Link";
  private boolean inUse;
  private int flashSize = 0;
  private int extraFlashSize = 0;

  /**
   * deviceInfo is assigned only in connect and reset, so call this after one of them.
   */
  public final int getType() {
    return productIdToType(deviceInfo.productId);
  }

  /**
   * Maps 0x3744 to 1, 0x374D and 0x374E to 3, and any other product ID to 2. buildFirmwareInfo
   * uses the result to choose target version numbers.
   */
  public static int productIdToType(short productId) {
    switch (productId) {
      case 0x3744:
        return 1;
      case 0x374D:
      case 0x374E:
        return 3;
    }
    return 2;
  }
  /**
   * Set in connect for loader codes C, D, L, O and U. upgrade adds 2 to the header firmware code
   * when it is true.
   */
  private boolean legacyVariant;
  /**
   * When true, upgrade writes a second copy of the header at 0x0801F800.
   */
  private boolean altLayout;

  public StLinkDevice(final DeviceManager ui, final StLinkInterface stLinkDev, final OptionBytes optionBytes) {
    this.progressListener = ui;
    this.device = stLinkDev;
    this.session = new StLinkSession(device);
    this.firmwareType = 0;
    this.requestedFirmware = 0;
    this.optionBytes = optionBytes;
    connected = false;
    upgrading = false;
    this.inUse = false;
    legacyVariant = false;
    altLayout = false;
  }

  public final void disconnect() {
    try {
      session.close();
    } catch (StLinkException e) {
      log("Error during close: 0x" + Long.toHexString(e.getErrorCode()));
    }
  }

  @Override
  public final void log(final String message) {
    progressListener.showMessage(message);
  }

  public final VersionInfo getFirmwareVersion() {
    // Returns null while the session is closed, even if an earlier connect filled deviceInfo.
    if (session.isOpen()) {
      return deviceInfo;
    }
    return null;
  }

  public final VersionInfo getLastFirmwareVersion() {
    return firmwareInfo;
  }

  public final int getMode() {
    return firmwareType;
  }

  @SneakyThrows
  public final void connect(final String serialNumber, final boolean isUpgrade, final int firmwareType, final boolean force) {

    final STLinkDevInfo devInfo = new STLinkDevInfo();
    this.connected = false;

    if (serialNumber == null) {
      throw new StLinkException(20);
    }

    /* Find index of first device that matches the requested serial number */
    int index;
    // The loop breaks on the first match, leaving index and devInfo on that device. Without a
    // match, index ends equal to the device count.
    for (index = 0; index < this.device.getDeviceCount(); index++)
    {
      if (this.device.getDeviceInfo(0, index, devInfo) == 1) {
        if (devInfo.m_enumUniqueID.equals(serialNumber)) {
          break;
        }
      }
    }

    if (index >= this.device.getDeviceCount()) {
      log("Can not find device on system with ID = " + serialNumber);
      throw new StLinkException(20);
    }

    // First tries open with true, then with false. Only a second failure is reported, with a
    // message chosen by error code, and rethrown.
    try {
      session.open(0, index, true);
    } catch (StLinkException e) {
      try {
        session.open(0, index, false);
      } catch (StLinkException err) {
        if (err.getErrorCode() == 27) {
          final String deviceDescription;
          if (devInfo.m_productId == 0x3744) {
            deviceDescription = " (ST-Link/V1" +
                (device.getPlatformName() != null ? " on " + device.getPlatformName() : "") +
                ")";
          } else {
            deviceDescription = "";
          }
          log("ST-Link board not supported on the current platform" + deviceDescription);
        } else {
          if (err.getErrorCode() == 28) {
            log("Access to ST-Link was denied by the system. Ensure it is not already in use, and that you have enough rights.");
          } else {
            log("Error connecting to device " + this.toString() + " (error 0x" +
                Long.toHexString(err.getErrorCode()) + "); check the USB connection and refresh the device list");
          }
        }
        throw err;
      }
    }


    final VersionInfo expectedDeviceInfo = session.getDeviceInfo();

    /* In application mode, go to USB loader */
    session.readVersion();

    // Switches to the loader only outside DFU mode and only when stlinkVersion is above 2, or
    // equals 2 with jtagVersion at least 18 or swimVersion at least 7. For example, V2 with jtag
    // 17 and swim 7 qualifies.
    if (!session.isInDfuMode() && (expectedDeviceInfo.stlinkVersion > 2 || expectedDeviceInfo.stlinkVersion == 2 &&
        (expectedDeviceInfo.jtagVersion >= 18 || expectedDeviceInfo.swimVersion >= 7))) {
      try {
        // Errors here are only logged. After the version is reread, the DFU check below decides
        // whether to stop.
        session.goToUsbLoader();
      } catch (StLinkException e) {
        final long error;
        if ((error = e.getErrorCode()) == 2) {
          log("ST-Link DLL error. Check software installation.");
        } else if (error == 4) {
          log("No ST-Link found after GoToUsbLoader command. Wait for the end of USB enumeration then try again.");
        } else if (error == 50) {
          log("Error in GoToUsbLoader command. Ensure the hardware is recent enough for the software. Try to restart it.");
        } else if (error == 33) {
          log("Error after GoToUsbLoader command. Ensure the hardware is recent enough for the software. Try to restart it.");
        } else if (error == 51) {
          /* No message for this error */
        } else if (error == 28) {
          log("Access to ST-Link was denied by the system. Ensure it is not already in use, and that you have enough rights.");
        } else if (error == 29) {
          log("Error during ST-Link devices enumeration. Check the USB connection and refresh the device list.");
        } else {
          log("Unexpected error during opening (" + error + ").");
        }
      }

      session.readVersion();
    }

    if (!session.isInDfuMode()) {
      log("ST-Link is not in the DFU mode. Please restart it.");
      disconnect();
      throw new StLinkException(50);
    }

    session.readLoaderInfo();

    flashSize = session.getFlashSize();
    // flashSize is in KB, since upgrade shifts it left by 10. Hardware up to 2 needs at least 64,
    // and hardware 3 or later needs at least 512.
    if ((session.getHardwareVersion() <= 2 && flashSize < 64) || (session.getHardwareVersion() >= 3 &&
        flashSize < 512)) {
      log("Unexpected flash size for ST-Link micro. Don't know how to upgrade.");
      throw new StLinkException(52);
    }

    if (session.getHardwareVersion() >= 3) {
      if (session.getDeviceId() != 0x0449 && session.getDeviceId() != 0x0452) {
        log("Unexpected device ID for ST-Link micro. Don't know how to upgrade.");
        throw new StLinkException(52);
      }
    }

    if (session.getHardwareVersion() == 2) {
      // For hardware 2, flash option bit 0 sets flashSize to 128. Bit 1 reserves 20480 bytes,
      // which upgrade subtracts from the room left for firmware.
      session.readFlashOptions();
      if ((session.getFlashOptions() & 0x01) == 0x01) {
        flashSize = 128;
      }
      if ((session.getFlashOptions() & 0x02) == 0x02) {
        extraFlashSize = 20480;
      } else {
        extraFlashSize = 0;
      }
    }

    // Reset here because this object can be connected again after an earlier upgrade changed these
    // fields.
    this.optionBytes.setForceVolume(false);
    this.legacyVariant = false;
    this.firmwareType = 0;

    /* Map the loader's firmware code to the firmware type */
    switch (session.firmwareChar & 0xFF) {
      case 'C':
        this.legacyVariant = true;
      case 'A':
        this.firmwareType = 6;
        break;
      case 'D':
        this.legacyVariant = true;
      case 'B':
        this.firmwareType = 5;
        break;
      case 'E':
        this.firmwareType = 7;
        break;
      case 'L':
        this.legacyVariant = true;
      case 'J':
        this.firmwareType = 2;
        break;
      case 'O':
        this.legacyVariant = true;
      case 'M':
        this.firmwareType = 4;
        break;
      case 'U':
        this.legacyVariant = true;
      case 'S':
        this.firmwareType = 3;
        break;
      case 0xFF:
        this.firmwareType = 1;
        break;
    }

    // On hardware 3 or later, type 5 is reported as 7.
    if (session.getHardwareVersion() >= 3 && this.firmwareType == 5) {
      this.firmwareType = 7;
    }

    // Product 0x374B with jtagVersion 0x3F is treated as type 5 whatever code the loader reported.
    if ((session.getDeviceInfo().productId == 0x374B) &&
        (session.getDeviceInfo().jtagVersion == 0x3F)) {
      this.firmwareType = 5;
    }

    /* Reject old firmware loaders */
    if ((session.getDeviceInfo().productId == 0x3748) &&
        (session.getHardwareVersion() != 1 && session.getHardwareVersion() != 2)) {
      log("Old firmware loader detected on ST-Link/V2.\r\nFor full operation (especially SWV support), please contact ST for upgrading.");
      throw new StLinkException(52);
    }

    if (this.firmwareType == 0) {
      /* No known firmware type detected */
      log("The content of the ST-Link is corrupt.");
      throw new StLinkException(52);
    }

    deviceInfo = session.getDeviceInfo();

    if (this.firmwareType == 1) {
      /* ST-Link is blank */
      deviceInfo.stlinkVersion = 0;
      deviceInfo.jtagVersion = 0;
      deviceInfo.swimVersion = 0;
      deviceInfo.mscVersion = 0;
      deviceInfo.bridgeVersion = 0;
      deviceInfo.extraVersion = 0;

      // A blank probe adopts the requested type. With none requested, an upgrade cannot proceed.
      if (isUpgrade) {
        if (firmwareType == 0) {
          log("ST-Link is blank. You must choose which firmware to program.");
          throw new StLinkException(52);
        } else {
          this.firmwareType = firmwareType;
        }
      }
    } else {
      // A mismatch is tolerated when no type was requested or when jtagVersion is 63.
      if (isUpgrade && this.firmwareType != firmwareType && firmwareType != 0 && deviceInfo.jtagVersion != 63) {
        /* Requested and detected firmware types differ (no specified firmware type is accepted) */
        log("The specified firmware type does not match the detected one: can not update.");
        throw new StLinkException(52);
      }
    }

    this.firmwareInfo = buildFirmwareInfo(this.firmwareType);

    /* Reject updates for up-to-date firmware */
    if (isUpgrade && deviceInfo != null && !force &&
        ((this.firmwareType == 2 && deviceInfo.jtagVersion >= firmwareInfo.jtagVersion) ||
            (this.firmwareType == 3 && deviceInfo.swimVersion >= firmwareInfo.swimVersion) ||
            ((this.firmwareType == 4 || this.firmwareType == 5 || this.firmwareType == 6) &&
                deviceInfo.jtagVersion >= firmwareInfo.jtagVersion && deviceInfo.swimVersion >= firmwareInfo.swimVersion) ||
            (this.firmwareType == 7 && deviceInfo.jtagVersion >= firmwareInfo.jtagVersion &&
                deviceInfo.mscVersion >= firmwareInfo.mscVersion))) {
      log("Detected firmware is up to date; use -force_prog to enforce reprogramming.");
      throw new StLinkException(53);
    }

    // V2 firmware with jtagVersion from 1 to 27, or stlinkVersion 15 with jtagVersion 63, uses the
    // alternate layout.
    if ((deviceInfo.stlinkVersion == 2 && deviceInfo.jtagVersion < 28 && deviceInfo.jtagVersion != 0) ||
        (deviceInfo.stlinkVersion == 15 && deviceInfo.jtagVersion == 63)) {
      this.altLayout = true;
    } else {
      this.altLayout = false;
    }

    connected = true;
  }

  /**
   * Builds the target version set for a type; 0 or 1 falls back to the detected firmwareType. The
   * generation from productIdToType sets the base numbers: V1 gets jtag 13 and swim 4, V3 gets
   * jtag 1 and msc 1, and others get jtag 29 and swim 7. For example, V2 with type 5 gives jtag 29
   * and swim 18. Without session device info, these base numbers stay 0.
   */
  private VersionInfo buildFirmwareInfo(int firmwareType) {
    final VersionInfo destination = new VersionInfo();

    int selectedFirmwareType = (firmwareType == 1 || firmwareType == 0) ? this.firmwareType : firmwareType;

    /* Version numbers depending on the ST-Link generation */
    int check = 0, firmwareSpecific = 0, v3Specific = 0;
    if (session.getDeviceInfo() != null) {
      destination.vendorId = session.getDeviceInfo().vendorId;
      destination.productId = session.getDeviceInfo().productId;
      switch (productIdToType(destination.productId)) {
        case 1:
          destination.stlinkVersion = 1;
          check = 13;
          firmwareSpecific = 4;
          break;
        case 3:
          destination.stlinkVersion = 3;
          check = 1;
          firmwareSpecific = 0;
          v3Specific = 1;
          break;
        default:
          destination.stlinkVersion = 2;
          check = 29;
          firmwareSpecific = 7;
          break;
      }
    }
    destination.mscVersion = 0;
    destination.bridgeVersion = 0;
    destination.extraVersion = 0;

    switch (selectedFirmwareType) {
      case 0:
      case 1:
        /* No firmware type was specified: put zeros */
        destination.jtagVersion = 0;
        destination.swimVersion = 0;
        break;

      case 2:
        destination.jtagVersion = check;
        destination.swimVersion = 0;
        break;

      case 3:
        destination.jtagVersion = 0;
        destination.swimVersion = firmwareSpecific;
        break;

      case 4:
        destination.jtagVersion = check;
        destination.swimVersion = firmwareSpecific;
        break;

      case 5:
        destination.jtagVersion = check;
        destination.swimVersion = 18;
        break;

      case 6:
        destination.jtagVersion = check;
        destination.swimVersion = 1;
        break;

      case 7:
        /* File is for V3 */
        destination.jtagVersion = check;
        destination.swimVersion = 0;
        destination.mscVersion = v3Specific;
        destination.bridgeVersion = 0;
        destination.extraVersion = 0;
        break;
    }

    return destination;
  }

  /**
   * Recomputes only the target versions for the given type. firmwareType itself is unchanged.
   */
  public final void setMode(final int layout) {
    firmwareInfo = buildFirmwareInfo(layout);
  }

  // Write a bin file to the device
  private void writeStream(final BufferedInputStream stream, final long max, final long startAddr, final int chunkSize) throws StLinkException {
    final byte[] chunk = new byte[chunkSize];
    int count = 0;
    long n = 0;
    try {
      while (n < max) {
        if ((count = stream.read(chunk)) != -1) {
          // copyOf trims the buffer to the bytes actually read, so a short final read does not
          // write stale data.
          writeChunks(Arrays.copyOf(chunk, count), startAddr + n, chunkSize);
          n += count;
        }
      }
    } catch (IOException e) {
      log("Failure reading file: " + e.getMessage());
      throw new StLinkException(52);
    }
  }

  // Write a chunk to the device
  private void writeChunks(final byte[] chunk, final long startAddress, final int chunkSize) throws StLinkException {
    long address = startAddress;
    byte[] chunkrearanged = new byte[4 * ((chunk.length + 3) / 4)];
    boolean encrypted = true;
    if (session.getHardwareVersion() < 3) {
      final byte[] key = new byte[16];
      FirmwareCipher.makeKey("best performance", key);
      FirmwareCipher.encryptFirmware(chunk, chunkrearanged, key, chunk.length);
    } else {
      chunkrearanged = Arrays.copyOf(chunk, chunk.length);
      encrypted = false;
    }
    int length = chunkrearanged.length;
    int pos = 0;
    while (length > 0) {
      final int currentLength = (length > chunkSize) ? chunkSize : length;
      final byte[] chunkCut = Arrays.copyOfRange(chunkrearanged, pos, pos + currentLength);
      session.writeMemory(address, chunkCut, currentLength, encrypted);
      progressListener.stepProgress();
      address += currentLength;
      length -= currentLength;
      pos += currentLength;
    }
  }

  // Fill the device with FW
  public final void upgrade() throws StLinkException {
    // Firmware type to program
    int typeToProgram = requestedFirmware;

    // Flag for ST-Link v1 device
    final boolean isStLinkV1 = session.getDeviceInfo().productId == 0x3744;

    // Result of a single read while measuring the firmware size
    int result;

    // Firmware code written to the header
    byte firmwareCode = -1;

    // Version bytes written at the end of the header
    final byte[] firmwareHeader = new byte[8];

    BufferedInputStream fileStream = null;

    // A requested type other than 0 or 1 must equal the detected type unless the probe is blank. 0
    // or 1 means keep the detected type.
    if (typeToProgram != 1 && typeToProgram != 0) {
      if (typeToProgram != firmwareType && firmwareType != 1) {
        /* Requested and detected firmware types differ */
        log("Can not change the type of firmware from " + firmwareType + " to " + typeToProgram);
        throw new StLinkException(52);
      }
    } else {
      typeToProgram = firmwareType;
    }

    if (session.getHardwareVersion() < 3) {
      /* Information about upgraded ST-Link */
      firmwareHeader[0] = (byte) 0xFF;
      firmwareHeader[1] = (byte) 0xFF;
      firmwareHeader[2] = (byte) 0xFF;
      firmwareHeader[3] = (byte) 0xFF;
      firmwareHeader[4] = (byte) 0xFF;
      firmwareHeader[5] = (byte) 0xFF;
      // Packs the versions into two bytes. For stlink 2, jtag 29 and swim 7: byte 6 is 0x20 | 0x07
      // = 0x27, and byte 7 is ((29 << 6) & 0xC0) | 7 = 0x40 | 0x07 = 0x47.
      firmwareHeader[6] = (byte) (((firmwareInfo.stlinkVersion << 4) & 0xF0)
          | ((firmwareInfo.jtagVersion >> 2) & 0x0F));
      firmwareHeader[7] = (byte) ((firmwareInfo.jtagVersion << 6) & 0xC0
          | (firmwareInfo.swimVersion & 0x3F));
    } else {
      /* ST-Link micro (V3) */

      /* Information about upgraded ST-Link */
      firmwareHeader[0] = (byte) firmwareInfo.stlinkVersion;
      firmwareHeader[1] = (byte) firmwareInfo.swimVersion;
      firmwareHeader[2] = (byte) firmwareInfo.jtagVersion;
      firmwareHeader[3] = (byte) firmwareInfo.mscVersion;
      firmwareHeader[4] = (byte) firmwareInfo.bridgeVersion;
      firmwareHeader[5] = (byte) firmwareInfo.extraVersion;
      firmwareHeader[6] = 0;
      firmwareHeader[7] = 0;
    }

    String fileName = null;
    // V1 probes use the f1_ files for types 2 to 4. Types 5 to 7 each have a single file. A type
    // with no file leaves fileName null and is rejected below.
    switch (typeToProgram) {
      case 2:
        firmwareCode = 0x4A;
        fileName = isStLinkV1 ? "f1_1.bin" : "f2_1.bin";
        break;
      case 3:
        firmwareCode = 0x53;
        fileName = isStLinkV1 ? "f1_2.bin" : "f2_2.bin";
        break;
      case 4:
        firmwareCode = 0x4D;
        fileName = isStLinkV1 ? "f1_3.bin" : "f2_3.bin";
        break;
      case 5:
        firmwareCode = 0x42;
        fileName = "f2_4.bin";
        // The forced default name reaches the option bytes later, when toBytes runs during this
        // upgrade.
        if (firmwareType == 1) {
          /* Blank ST-Link: force a default volume name */
          this.optionBytes.setForceVolume(true);
        }
        break;
      case 6:
        firmwareCode = 0x41;
        fileName = "f2_5.bin";
        break;
      case 7:
        firmwareCode = 0x45;
        fileName = "f3_1.bin";
        if (firmwareType == 1) {
          /* Blank ST-Link: force a default volume name */
          this.optionBytes.setForceVolume(true);
        }
        break;
      default:
        break;
    }

    if (this.legacyVariant) {
      // Legacy loaders take a firmware code 2 higher; for example, 0x4A becomes 0x4C.
      firmwareCode += 2;
    }

    if (fileName == null) {
      log("Can not find data for upgrade.");
      throw new StLinkException(52);
    }

    long FWLength = 0;
    // Measures the resource by reading it byte by byte. It then reopens the stream so writeStream
    // starts from the first byte.
    try {
      fileStream = new BufferedInputStream(this.getClass().getResourceAsStream(fileName));
      while (true) {
        try {
          result = fileStream.read();
        } catch (IOException e) {
          log("Failure opening file " + fileName + ": " + e.getMessage());
          result = -1;
        }

        if (result == -1) {
          fileStream.close();
          // Re-open because EOF is reached
          fileStream = new BufferedInputStream(this.getClass().getResourceAsStream(fileName));
          break;
        }

        FWLength += 1;
      }
    } catch (IOException e) {
      log("Failure getting firmware data");
    }

    if (FWLength == 0) {
      throw new StLinkException(52);
    }

    /* Room left after the loader and the reserved area */
    final long loaderSize;
    if (session.getHardwareVersion() >= 3) {
      loaderSize = 0x20000L;
    } else {
      loaderSize = 0x4000L;
    }
    // Subtraction binds tighter than the shift, so this is (flashSize - 1) KB. For example,
    // flashSize 128 on hardware 2 gives 130048 - 16384 - 0 = 113664 bytes, or 93184 when
    // extraFlashSize is 20480.
    final long MaxRoom = (this.flashSize - 1 << 10) - loaderSize - this.extraFlashSize;

    if ((FWLength) > MaxRoom) {
      final long ExcessSize = FWLength - (this.flashSize - 1 << 10)
          + loaderSize
          + this.extraFlashSize;
      log("The up-to-date firmware is too big for this board (" + ExcessSize + " bytes in excess). Can't update.");
      throw new StLinkException(52);
    }

    this.upgrading = true;

    // Counts 3072-byte chunks, rounded up to match the writeStream chunk size; for example, 10000
    // bytes gives 4. The three extra progress steps cover the blanking write, the header and the
    // final marker.
    long chunkCount = (FWLength == 0) ? 0 : (1 + ((FWLength - 1) / 0x0C00));

    long stlinkv1ChunkCount = 0;
    if (isStLinkV1) {
      stlinkv1ChunkCount = 2;
    }
    progressListener.startProgress((int) (3 + chunkCount + stlinkv1ChunkCount));

    final byte[] headerToWrite = new byte[0x0400];
    for (int i = 0; i < 0x0400; i++) {
      headerToWrite[i] = (byte) 0xFF;
    }

    final long optionBytesAddr;
    if (session.getHardwareVersion() >= 3) {
      optionBytesAddr = 0x0800800CL;
    } else {
      // On hardware below 3, this is the last word of flash; for example, flashSize 128 gives
      // 0x0801FFFC. The 16-byte writes at optionBytesAddr - 12 end exactly at the end of flash.
      optionBytesAddr = 0x08000000 + (flashSize << 10) - 4;
    }
    try {
      /* Blank the 16 bytes at the header location first */
      session.writeMemory(optionBytesAddr - 12, headerToWrite, 16, true);
      progressListener.stepProgress();

      /* ST-Link V3: erase the firmware area first */
      final long baseAddr;
      if (session.getHardwareVersion() >= 3) {
        baseAddr = 0x08020000L;
        // Only V3 erases before writing, covering FWLength bytes from the firmware base. Older
        // probes write straight to 0x08004000.
        session.eraseFlash(baseAddr, FWLength);
      } else {
        baseAddr = 0x08004000L;
      }

      writeStream(fileStream, FWLength, baseAddr, 0x0400 * 3);
      if (isStLinkV1) {
        writeChunks(StLinkV1Data.CONTENT, 0x0800D000L, 0x0400 * 3);
      }
    } catch (StLinkException ex) {
      log("Upgrade Error, Please try again.");
      this.upgrading = false;
      throw ex;
    }

    if (fileStream != null) {
      try {
        fileStream.close();
      } catch (IOException e) {
        log("Failure closing file: " + e.getMessage());
        this.upgrading = false;
        throw new StLinkException(52);
      }
    }

    // Derive the header key
    final byte[] headerKey = new byte[16];
    // encryptHeader below writes its output over the start of the 0xFF-filled header.
    FirmwareCipher.makeKey("What are you doing", headerKey);

    /* Encrypt the session data into the header using headerKey */
    FirmwareCipher.encryptHeader(session.idBytes, headerToWrite, headerKey, session.idBytes.length);

    // The firmware code goes at offset 32. The 8 version bytes fill the last 8 bytes of the 1 KB
    // header.
    headerToWrite[32] = firmwareCode;
    headerToWrite[0x3f8] = firmwareHeader[0];
    headerToWrite[0x3f9] = firmwareHeader[1];
    headerToWrite[0x3fa] = firmwareHeader[2];
    headerToWrite[0x3fb] = firmwareHeader[3];
    headerToWrite[0x3fc] = firmwareHeader[4];
    headerToWrite[0x3fd] = firmwareHeader[5];
    headerToWrite[0x3fe] = firmwareHeader[6];
    headerToWrite[0x3ff] = firmwareHeader[7];

    // Keep the previous option byte values
    try {
      // Rereads the current option bytes so that settings the user did not change keep the
      // device's values. The 22 bytes from toBytes land at header offsets 48 to 69.
      optionBytes.readOptionBytes(session);
    } catch (StLinkException ex) {
      log("Error getting previous values of parameters (USB max current, volume name).");
      this.upgrading = false;
      throw ex;
    }
    final byte[] optionBytesToWrite = optionBytes.toBytes();

    /* Copy USB parameters whose length should be optionBytesToWrite.length */
    System.arraycopy(optionBytesToWrite, 0, headerToWrite, 48,
        optionBytesToWrite.length);

    final long startOptionBytes;
    if (session.getHardwareVersion() >= 3) {
      startOptionBytes = 0x08010000L;
    } else {
      startOptionBytes = 0x08003C00L;
    }
    try {
      session.writeMemory(startOptionBytes, headerToWrite, headerToWrite.length, true);
    } catch (StLinkException ex) {
      log("Upgrade Error, Please try again.");
      this.upgrading = false;
      throw ex;
    }
    progressListener.stepProgress();

    // The copy always carries a code 2 above the base. The legacy code already includes the +2,
    // while the non-legacy code gets it added here. Sector 0x0801F400 is then erased.
    if (this.altLayout) {
      /* Write a copy at the alternate location */
      if (this.legacyVariant) {
        headerToWrite[32] = firmwareCode;
      } else {
        headerToWrite[32] = (byte) (firmwareCode + 2);
      }
      session.writeMemory(0x0801F800L, headerToWrite, headerToWrite.length, true);
      session.eraseSector(0x0801F400L, 1);
    }

    /* Final 16 bytes: 12 x 0xFF followed by the marker word */
    for (int i = 0; i < 12; i++) {
      headerToWrite[i] = (byte) 0xFF;
    }

    ByteBuffer.wrap(headerToWrite).order(ByteOrder.LITTLE_ENDIAN).putInt(12, 0xA50027D3);

    try {
      session.writeMemory(optionBytesAddr - 12, headerToWrite, 16, true);
    } catch (StLinkException ex) {
      log("Upgrade Error, Please try again.");
      this.upgrading = false;
      throw ex;
    }
    progressListener.stepProgress();
    this.upgrading = false;
  }

  @SneakyThrows
  public final void reset() {
    if (session == null) {
      return;
    }
    if (session.isOpen()) {
      try {
        session.exitDfuMode();
        deviceInfo = session.getDeviceInfo();
      } finally {
        this.connected = false;
      }
    }
  }

  public final void setStatusText(final String text) {
    this.statusText = text;
  }

  public final String getStatusText() {
    return statusText;
  }

  public final boolean isUpgradeable() {
    return connected;
  }

  public final boolean isBusy() {
    return upgrading;
  }

  public final void setInUse(final boolean inUse) {
    this.inUse = inUse;
  }

  public final void setDeviceName(final String name) {
    this.deviceName = name;
  }

  public final String getStlinkId() {
    return deviceName;
  }

  @Override
  public final String toString() {
    // While in use, the name gets the suffix " (in use)", which connect also shows in error
    // messages.
    if (inUse) {
      return deviceName + " (in use)";
    }
    return deviceName;
  }

  /**
   * Only stores the value for upgrade; always returns 0.
   */
  public final long setRequestedFirmware(final int index) {
    requestedFirmware = index;
    return 0;
  }
}
