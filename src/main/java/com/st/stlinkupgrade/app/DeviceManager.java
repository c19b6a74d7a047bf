package com.st.stlinkupgrade.app;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import com.st.stlinkinterface.StLinkException;
import com.st.stlinkinterface.StLinkInterface;
import com.st.stlinkinterface.jni.STLinkDevInfo;
import com.st.stlinkupgrade.core.OptionBytes;
import com.st.stlinkupgrade.core.StLinkDevice;
import com.st.stlinkupgrade.gui.MainWindow;

/**
 * Holds the probes on the bus for the window and runs their jobs; each StLinkDevice reports its
 * messages and progress here. A probe keeps its StLinkDevice across refreshes, since the connect
 * and upgrade state live there.
 */
public final class DeviceManager {
  private final MainWindow window;
  private final StLinkInterface stLinkInterface;
  private final List<StLinkDevice> devices = new ArrayList<>();
  private int progress;

  public DeviceManager(final MainWindow window, final StLinkInterface stLinkInterface) {
    this.window = window;
    this.stLinkInterface = stLinkInterface;
    // Enumerates before the window asks for getDeviceCount().
    refresh();
  }

  public static void main(final String[] args) {
    // The window and the manager are built on the event thread, as Swing requires.
    SwingUtilities.invokeLater(() -> {
      final MainWindow window = new MainWindow();
      window.initialize(new DeviceManager(window, new StLinkInterface()));
    });
  }

  public int getDeviceCount() {
    return devices.size();
  }

  public StLinkDevice getDevice(final int index) {
    return devices.get(index);
  }

  /**
   * Enumerates again, in bus order.
   */
  public void refresh() {
    final List<StLinkDevice> found = new ArrayList<>();
    // One info object serves every index. The serial and the in-use flag are read out before the
    // next call refills it.
    final STLinkDevInfo info = new STLinkDevInfo();
    final int count = stLinkInterface.getDeviceCount();
    for (int i = 0; i < count; i++) {
      // Any answer but 1 skips that index, so the list can hold fewer probes than count.
      if (stLinkInterface.getDeviceInfo(0, i, info) == 1) {
        final String serial = info.m_enumUniqueID;
        // Matched by serial. Probes gone from the bus are dropped, since only those found here are
        // kept.
        StLinkDevice device = devices.stream().filter(d -> serial.equals(d.getStlinkId())).findFirst().orElse(null);
        if (device == null) {
          device = new StLinkDevice(this, stLinkInterface, new OptionBytes());
          device.setDeviceName(serial);
        }
        device.setInUse(info.m_used);
        found.add(device);
      }
    }
    // The list is replaced only after the loop, so a call that throws above leaves the old list.
    devices.clear();
    devices.addAll(found);
  }

  /**
   * Opens the probe in update mode. This is not an upgrade-only check: a blank board must connect
   * so that its mode buttons show. Returns 0 or the error code.
   */
  public long connect(final StLinkDevice device) {
    try {
      device.connect(device.getStlinkId(), false, 0, false);
      return 0;
    } catch (Exception e) {
      return errorCode(e);
    }
  }

  public long prepareUpgrade(final int index, final int mode) {
    return getDevice(index).setRequestedFirmware(mode);
  }

  public long performUpgrade(final StLinkDevice device) {
    try {
      device.upgrade();
      return 0;
    } catch (StLinkException e) {
      return e.getErrorCode();
    }
  }

  public long exitUpgradeMode(final StLinkDevice device) {
    try {
      device.reset();
      return 0;
    } catch (Exception e) {
      return errorCode(e);
    }
  }

  /* connect() and reset() throw StLinkException without declaring it */
  private static long errorCode(final Exception e) {
    if (e instanceof StLinkException) {
      return ((StLinkException) e).getErrorCode();
    }
    // Any other exception is unexpected and leaves as IllegalStateException, not as a code.
    throw new IllegalStateException(e);
  }

  public void reportError(final String message) {
    window.appendLog(message);
  }

  public void showMessage(final String message) {
    window.appendLog(message);
  }

  public void startProgress(final int max) {
    // The count resets at once; the bar is reset later, on the event thread.
    progress = 0;
    SwingUtilities.invokeLater(() -> window.startProgress(max));
  }

  public void stepProgress() {
    // Pre-increment: after max steps the bar shows max, as 13 of 13 in MainWindowTest.
    window.setProgressValue(++progress);
  }
}
