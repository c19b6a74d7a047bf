/*
 * Builds the window and its DeviceManager on the event thread over a probes file with A and B at
 * 2.27.6, B marked used, and C left blank, then drives the combo box and buttons through the event
 * thread and checks labels, log and enabled state. Open and upgrade run on a worker, so the
 * helpers poll the event thread until a widget shows the job has ended. The probes file is
 * rewritten in place to change what a refresh finds, and each test disposes the window afterwards.
 */
package com.st.stlinkupgrade.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.st.stlinkinterface.StLinkInterface;
import com.st.stlinkinterface.VersionInfo;
import com.st.stlinkupgrade.ProbeFile;
import com.st.stlinkupgrade.app.DeviceManager;

/**
 * The window's jobs, driven as a user does, on the program as its start joins it.
 */
public class MainWindowTest {
  /**
   * C has no keys, so the stub makes it a blank probe in its loader; B.used makes the stub's
   * open() fail with error 28.
   */
  private static final String PROBES = "A.firmware=M\nA.version=2.27.6\nB.firmware=M\nB.version=2.27.6\nB.used=true\n";
  private MainWindow window;
  private Path probes;

  @Before
  public void start() throws Exception {
    probes = ProbeFile.use("probes=A,B,C\n" + PROBES);
    // invokeAndWait, unlike main(), returns only after initialize() has run, so every test starts
    // with the list filled.
    SwingUtilities.invokeAndWait(() -> {
      window = new MainWindow();
      window.initialize(new DeviceManager(window, new StLinkInterface()));
    });
  }

  @After
  public void close() throws Exception {
    SwingUtilities.invokeAndWait(window::dispose);
  }

  @Test
  public void startListsTheProbes() throws Exception {
    assertEquals(3, window.deviceComboBox.getItemCount());
    // A used probe is still listed, with an (in use) suffix.
    assertEquals("B (in use)", window.deviceComboBox.getItemAt(1).toString());
    assertEquals(0, window.deviceComboBox.getSelectedIndex());
    assertEquals("A", stlinkId());
    assertTrue(window.openButton.isEnabled());
  }

  @Test
  public void refreshKeepsTheSelectionById() throws Exception {
    select(1);
    click(window.refreshButton);
    assertEquals("B", stlinkId());

    // Rewriting the file changes the bus because the stub reloads it at each enumeration; B is
    // gone, so the first entry is picked and the change is logged.
    Files.writeString(probes, "probes=C,A\n" + PROBES);
    click(window.refreshButton);
    assertEquals("C", stlinkId());
    assertEquals("Device B not found. Selecting first one in the list.", log());

    // An empty list leaves the ID label empty and disables open.
    Files.writeString(probes, "probes=\n");
    click(window.refreshButton);
    assertEquals("", stlinkId());
    assertFalse(window.openButton.isEnabled());
    assertEquals("Device C not found. No device connected.", log());
  }

  @Test
  public void selectingADeviceShowsItsIdAndClearsTheLog() throws Exception {
    window.appendLog("old message");
    select(2);
    assertEquals("C", stlinkId());
    assertEquals("", log());
  }

  @Test
  public void openShowsBothVersionsAndEnablesUpgrade() throws Exception {
    open();
    // Installed version on the left, the version an upgrade installs on the right, as the end of
    // upgradeInstallsTheNewFirmware confirms.
    assertEquals("V2J27S6", window.firmwareVersionLabel.getText());
    assertEquals("V2J29S7", window.lastFirmwareLabel.getText());
    assertTrue(window.upgradeButton.isEnabled());

    select(1);
    open();
    // B is in use, so opening fails with the denial message and upgrade stays off.
    assertTrue(log().startsWith("Access to ST-Link was denied by the system."));
    assertFalse(window.upgradeButton.isEnabled());
  }

  @Test
  public void blankBoardOffersTheModes() throws Exception {
    select(2);
    open();
    // A blank board reports all-zero versions until a mode is chosen; choosing MSD/VCP sets the
    // image it would receive.
    assertEquals("V0J0S0", window.firmwareVersionLabel.getText());
    assertEquals("V0J0S0", window.lastFirmwareLabel.getText());
    assertTrue(window.stm32AudioButton.isVisible());
    click(window.stm32MsdVcpButton);
    assertEquals("V2J29M18", window.lastFirmwareLabel.getText());
  }

  @Test
  public void upgradeInstallsTheNewFirmware() throws Exception {
    select(2);
    open();
    click(window.stm32MsdVcpButton);
    upgrade();
    assertEquals("Upgrade successful.", log());
    // blank, ten 0x0C00-byte chunks of the 30000-byte image, header, marker
    assertEquals(13, window.programProgressBar.getMaximum());
    // The bar ends at its maximum, so every step was reported.
    assertEquals(13, window.programProgressBar.getValue());
    open();
    // Opening again reads the version the stub took from the written header.
    assertEquals("V2J29M18", window.firmwareVersionLabel.getText());

    // The hidden mode buttons keep no choice for the next probe.
    select(0);
    open();
    // A gets its own image, V2J29S7, not the M18 one chosen for C.
    upgrade();
    assertEquals("Upgrade successful.", log());
    open();
    assertEquals("V2J29S7", window.firmwareVersionLabel.getText());
  }

  @Test
  public void closingDisconnectsEveryDevice() throws Exception {
    open();
    assertNotNull(window.deviceManager.getDevice(0).getFirmwareVersion());
    // Turns System.exit into a SecurityException carrying the status; checkPermission allows
    // everything else, including removing the manager in finally.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(final Permission permission) {
      }

      @Override
      public void checkExit(final int status) {
        throw new SecurityException("exit " + status);
      }
    });
    try {
      // The first window listener is called directly, as closing the window would.
      window.getWindowListeners()[0].windowClosing(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
      fail("no exit");
    } catch (SecurityException e) {
      assertEquals("exit 0", e.getMessage());
    } finally {
      System.setSecurityManager(null);
    }
    // Device 0 has no firmware version after closing, so it was disconnected.
    assertNull(window.deviceManager.getDevice(0).getFirmwareVersion());
  }

  @Test
  public void versionStringFormats() {
    final VersionInfo version = new VersionInfo();
    version.stlinkVersion = 2;
    version.jtagVersion = 30;
    version.swimVersion = 5;
    version.mscVersion = 1;
    // null info gives Unknown; types 0 and 1 give zeros; 4 uses S with swim, 5 M with swim, 6 A
    // with swim, and 7 M with msc.
    assertEquals("Unknown", MainWindow.getVersionString(4, null));
    assertEquals("V0J0S0", MainWindow.getVersionString(1, version));
    assertEquals("V0J0S0", MainWindow.getVersionString(0, version));
    assertEquals("V2J30S5", MainWindow.getVersionString(4, version));
    assertEquals("V2J30M5", MainWindow.getVersionString(5, version));
    assertEquals("V2J30A5", MainWindow.getVersionString(6, version));
    assertEquals("V2J30M1", MainWindow.getVersionString(7, version));
  }

  private void click(final AbstractButton button) throws Exception {
    SwingUtilities.invokeAndWait(button::doClick);
  }

  private void select(final int index) throws Exception {
    SwingUtilities.invokeAndWait(() -> window.deviceComboBox.setSelectedIndex(index));
  }

  private void open() throws Exception {
    click(window.openButton);
    // The connect bar hides when the job ends.
    waitFor(() -> !window.connectProgressBar.isVisible());
  }

  private void upgrade() throws Exception {
    click(window.upgradeButton);
    // Refresh is enabled again once the upgrade job ends.
    waitFor(() -> window.refreshButton.isEnabled());
  }

  /** Waits for the worker's done() on the event thread, then for what it posted. */
  private void waitFor(final BooleanSupplier finished) throws Exception {
    final boolean[] done = new boolean[1];
    // At most 500 polls 20 ms apart, about 10 seconds, each check run on the event thread.
    for (int i = 0; i < 500 && !done[0]; i++) {
      Thread.sleep(20);
      SwingUtilities.invokeAndWait(() -> done[0] = finished.getAsBoolean());
    }
    assertTrue("worker did not finish", done[0]);
    SwingUtilities.invokeAndWait(() -> { });
  }

  private String log() throws Exception {
    // Lets queued log updates land before the label is read.
    SwingUtilities.invokeAndWait(() -> { });
    return window.logLabel.getText();
  }

  private String stlinkId() throws Exception {
    // stlinkIdLabel is read by reflection, while the other widgets are reached directly.
    final java.lang.reflect.Field label = MainWindow.class.getDeclaredField("stlinkIdLabel");
    label.setAccessible(true);
    return ((JLabel) label.get(window)).getText();
  }
}
