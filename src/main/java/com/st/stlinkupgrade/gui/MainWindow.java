/*
 * Builds and drives the tool's single window. initialize lays out the device picker, open, upgrade
 * and refresh buttons, version labels, mode radio buttons and log, and gives each control a
 * listener class from this package. Those listeners and the background tasks read and write the
 * protected fields directly, so these fields are the state they share. updateDeviceInfo maps a
 * device's busy, upgradeable and mode values onto buttons and labels; selectDevice and the
 * selection listener both end in it. appendLog and setProgressValue hand their work to the event
 * thread through invokeLater.
 */
package com.st.stlinkupgrade.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import com.st.stlinkinterface.VersionInfo;
import com.st.stlinkupgrade.app.DeviceManager;
import com.st.stlinkupgrade.core.StLinkDevice;

public final class MainWindow extends JFrame {
	/**
	 * Set first in initialize. Every listener reaches the device list, connect and upgrade calls
	 * through it.
	 */
	protected DeviceManager deviceManager;
	protected JButton openButton;
	protected JButton upgradeButton;
	protected JButton refreshButton;
	protected JLabel firmwareVersionLabel;
	protected JLabel lastFirmwareLabel;
	private JLabel stlinkIdLabel;
	protected JComboBox deviceComboBox;
	/**
	 * When false, DeviceSelectionListener skips clearing the log. ConnectTask turns it off around
	 * list repopulation.
	 */
	protected boolean listeningToSelection = true;
	/**
	 * Shown while a device is busy or an upgrade runs. startProgress sets its maximum, and values
	 * arrive through setProgressValue.
	 */
	protected JProgressBar programProgressBar;
	/**
	 * Indeterminate spinner shown by ConnectButtonListener and hidden by ConnectTask.done.
	 */
	protected JProgressBar connectProgressBar;
	/**
	 * May hold several lines joined as html by LogAppender. Each user action clears it first.
	 */
	protected JLabel logLabel;
	/**
	 * One of the five mode buttons in modeBg. Each sets a mode on the device when clicked, and
	 * UpgradeButtonListener reads which one is selected to pick the upgrade mode.
	 */
	protected JRadioButton stm32OnlyButton;
	protected JRadioButton stm8OnlyButton;
	protected JRadioButton stm32Stm8Button;
	protected JRadioButton stm32MsdVcpButton;
	protected JRadioButton stm32AudioButton;
	/**
	 * Holds the mode buttons so at most one is selected. It is also used to clear that selection
	 * when they are hidden.
	 */
	private ButtonGroup modeBg;

	/**
	 * Builds every component, attaches the listeners, lays out the window and shows it.
	 * deviceManager must already hold its device list, because the combo box is filled from it
	 * here. This has to run before any listener fires, since the listeners dereference the fields
	 * created here.
	 */
	public final void initialize(final DeviceManager deviceManager) {
		this.deviceManager = deviceManager;
		addWindowListener(new WindowCloseListener(this));
		setTitle("STLinkUpgrade 3.2.5");
		try {
			// If the system look and feel cannot be set, the default stays and only an error is
			// reported.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e) {
			deviceManager.reportError("Kept default look and feel");
		}
		URL resource;
		// Without the icon resource the frame keeps the default icon.
		if ((resource = getClass().getResource("icon.png")) != null) {
			setIconImage(new ImageIcon(resource).getImage());
		}
		openButton = new JButton();
		openButton.setText("Open in update mode");
		openButton.addActionListener(new ConnectButtonListener(this));

		upgradeButton = new JButton();
		upgradeButton.setText("Upgrade");
		upgradeButton.addActionListener(new UpgradeButtonListener(this));

		refreshButton = new JButton();
		refreshButton.setText("Refresh device list");
		refreshButton.addActionListener(new RefreshButtonListener(this));

		final JLabel firmwareVersionTitle = new JLabel("Firmware version: ");
		firmwareVersionLabel = new JLabel("");

		final JLabel lastFirmwareTitle = new JLabel("Last firmware version: ");
		lastFirmwareLabel = new JLabel("");

		final JLabel stlinkIdTitle = new JLabel("ST-Link ID: ");
		stlinkIdLabel = new JLabel("");

		deviceComboBox = new JComboBox();
		// Filled before the selection listener is attached, so adding items here does not reach
		// updateDeviceInfo.
		populateDeviceList();
		deviceComboBox.addActionListener(new DeviceSelectionListener(this));
		deviceComboBox.setMinimumSize(new Dimension(150, 0));
		deviceComboBox.setMaximumSize(new Dimension(500, 30));
		deviceComboBox.setPreferredSize(new Dimension(150, 30));
		if (deviceComboBox.getItemCount() > 0) {
			// This selection fires DeviceSelectionListener before the progress bars, log label and
			// mode buttons exist. The null checks in that listener, updateDeviceInfo and
			// setModeButtonsVisible cover this call.
			deviceComboBox.setSelectedIndex(0);
		}

		programProgressBar = new JProgressBar();
		programProgressBar.setVisible(false);

		connectProgressBar = new JProgressBar();
		// Keeps the spinner small next to the open button.
		connectProgressBar.setMaximumSize(new Dimension(30, 15));
		connectProgressBar.setVisible(false);

		logLabel = new JLabel("");

		modeBg = new ButtonGroup();
		final Dimension maxSize = new Dimension(150, 300);
		stm32OnlyButton = new JRadioButton("STM32 only");
		stm32OnlyButton.setMaximumSize(maxSize);
		modeBg.add(stm32OnlyButton);
		stm32OnlyButton.addActionListener(new Stm32ModeListener(this));

		stm8OnlyButton = new JRadioButton("STM8 only");
		stm8OnlyButton.setMaximumSize(maxSize);
		modeBg.add(stm8OnlyButton);
		stm8OnlyButton.addActionListener(new Stm8ModeListener(this));

		stm32Stm8Button = new JRadioButton("STM32+STM8");
		stm32Stm8Button.setMaximumSize(maxSize);
		modeBg.add(stm32Stm8Button);
		stm32Stm8Button.addActionListener(new Stm32Stm8ModeListener(this));

		stm32MsdVcpButton = new JRadioButton("STM32+MSD+VCP");
		stm32MsdVcpButton.setMaximumSize(maxSize);
		modeBg.add(stm32MsdVcpButton);
		stm32MsdVcpButton.addActionListener(new Stm32MsdVcpModeListener(this));

		stm32AudioButton = new JRadioButton("STM32+Audio");
		stm32AudioButton.setMaximumSize(maxSize);
		modeBg.add(stm32AudioButton);
		stm32AudioButton.addActionListener(new AudioModeListener(this));

		final JPanel objectPanel = new JPanel();
		objectPanel.setLayout(new BoxLayout(objectPanel, BoxLayout.X_AXIS));
		objectPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		objectPanel.add(deviceComboBox);
		objectPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		objectPanel.add(refreshButton);
		objectPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		objectPanel.setAlignmentX(0.0f);

		final JPanel openPanel = new JPanel();
		openPanel.setLayout(new BoxLayout(openPanel, BoxLayout.X_AXIS));
		openPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		openPanel.add(openButton);
		openPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		openPanel.add(connectProgressBar);
		openPanel.setAlignmentX(0.0f);

		final JPanel stlinkIdPanel = new JPanel();
		stlinkIdPanel.setLayout(new BoxLayout(stlinkIdPanel, BoxLayout.X_AXIS));
		stlinkIdPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		stlinkIdPanel.add(stlinkIdTitle);
		stlinkIdPanel.add(stlinkIdLabel);
		stlinkIdPanel.setAlignmentX(0.0f);

		final JPanel versionPanel = new JPanel();
		versionPanel.setLayout(new BoxLayout(versionPanel, BoxLayout.X_AXIS));
		versionPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		versionPanel.add(firmwareVersionTitle);
		versionPanel.add(firmwareVersionLabel);
		versionPanel.setAlignmentX(0.0f);

		final JPanel versionPanel2 = new JPanel();
		versionPanel2.setLayout(new BoxLayout(versionPanel2, BoxLayout.X_AXIS));
		versionPanel2.add(Box.createRigidArea(new Dimension(5, 0)));
		versionPanel2.add(lastFirmwareTitle);
		versionPanel2.add(lastFirmwareLabel);
		versionPanel2.setAlignmentX(0.0f);

		final JPanel programPanel = new JPanel();
		programPanel.setLayout(new BoxLayout(programPanel, BoxLayout.X_AXIS));
		programPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		programPanel.add(upgradeButton);
		programPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		programPanel.add(programProgressBar);
		programPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		programPanel.setAlignmentX(0.0f);

		final JPanel logPanel = new JPanel();
		logPanel.setLayout(new BoxLayout(logPanel, BoxLayout.X_AXIS));
		logPanel.add(Box.createRigidArea(new Dimension(5, 0)));
		logPanel.add(logLabel);
		logPanel.setAlignmentX(0.0f);
		
		final JPanel panel = new JPanel();
		// Three rows by two columns for five buttons, so the last cell stays empty.
		panel.setLayout(new GridLayout(3, 2));
		panel.add(stm32OnlyButton);
		panel.add(stm8OnlyButton);
		panel.add(stm32Stm8Button);
		panel.add(stm32MsdVcpButton);
		panel.add(stm32AudioButton);

		JLabel stm32IconLabel = null; 
		// A missing resource, or an image ImageIO cannot decode (read returns null), leaves
		// stm32IconLabel null, and the right panel then shows only the mode buttons. An
		// IOException is reported, not thrown.
		try (InputStream iconStream = getClass().getResourceAsStream("stm32.jpg")) {
			final BufferedImage iconImage;
			if (iconStream != null
					&& (iconImage = ImageIO.read(iconStream))!=null) {
				// Width 300 with height -1 keeps the image's aspect ratio.
				final Image resizedImage = iconImage.getScaledInstance(300, -1, Image.SCALE_SMOOTH);
				stm32IconLabel = new JLabel(new ImageIcon(resizedImage));
			}
		} catch (IOException e) {
			deviceManager.reportError("Failure loading image.");
		}
			
		final JPanel leftPanel = new JPanel();
		leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
		leftPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		leftPanel.add(objectPanel);
		leftPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		leftPanel.add(openPanel);
		leftPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		leftPanel.add(stlinkIdPanel);
		leftPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		leftPanel.add(versionPanel);
		leftPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		leftPanel.add(versionPanel2);
		leftPanel.add(Box.createRigidArea(new Dimension(0, 10)));
		leftPanel.add(programPanel);
		
		final JPanel rightPanel = new JPanel();
		rightPanel.setLayout(new BorderLayout());
		if (stm32IconLabel != null) {
			stm32IconLabel.setAlignmentX(0.0f);
			rightPanel.add(stm32IconLabel, BorderLayout.NORTH);
		}
		rightPanel.add(panel, BorderLayout.SOUTH);
		rightPanel.setAlignmentX(0.0f);

		final JPanel upperPanel = new JPanel();
		upperPanel.setLayout(new BorderLayout());
		upperPanel.add(leftPanel, BorderLayout.CENTER);
		upperPanel.add(rightPanel, BorderLayout.EAST);
		
		final JPanel complexPanel = new JPanel();
		complexPanel.setLayout(new BorderLayout());
		complexPanel.add(upperPanel, BorderLayout.NORTH);
		complexPanel.add(logPanel, BorderLayout.SOUTH);
		add(complexPanel);
		// Runs after the first selection, so the window opens with Upgrade off and the mode
		// buttons hidden, whatever updateDeviceInfo chose for the first device.
		upgradeButton.setEnabled(false);
		setModeButtonsVisible(false);
		// Open is enabled only if the manager reported at least one device.
		if (deviceManager.getDeviceCount() > 0) {
			openButton.setEnabled(true);
		} else {
			openButton.setEnabled(false);
		}
		// The first pack gives the two title labels their real widths, which the alignment below
		// needs.
		pack();
		final Dimension dim = firmwareVersionTitle.getSize();
		final Dimension dim2 = lastFirmwareTitle.getSize();
		// Both titles take the larger width so the version values start at the same x, e.g. widths
		// 110 and 140 make both 140. The second pack then recomputes the layout.
		final int maxX = Math.max(dim.width, dim2.width);
		final Dimension newDim1 = new Dimension(maxX, dim.height);
		final Dimension newDim2 = new Dimension(maxX, dim2.height);
		firmwareVersionTitle.setSize(newDim1);
		firmwareVersionTitle.setMaximumSize(newDim1);
		lastFirmwareTitle.setSize(newDim2);
		lastFirmwareTitle.setMaximumSize(newDim2);
		pack();
		final Dimension minDim = getSize();
		// The extra 40 px leaves room for log lines added later.
		minDim.height += 40;
		setMinimumSize(minDim);
		// Allows 200 px more width and 50 px more height than the minimum, e.g. a packed 600x300
		// gives a minimum of 600x340 and a maximum of 800x390.
		final Dimension maxDim = new Dimension(minDim.width + 200,
				minDim.height + 50);
		setMaximumSize(maxDim);
		// A null component centres the window on the screen.
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Shows or hides all five mode buttons together. The null check lets it run before initialize
	 * has created them, as during the first selection event.
	 */
	protected final void setModeButtonsVisible(final boolean visible) {
		if (stm32OnlyButton != null) {
			stm32OnlyButton.setVisible(visible);
			stm8OnlyButton.setVisible(visible);
			stm32Stm8Button.setVisible(visible);
			stm32MsdVcpButton.setVisible(visible);
			stm32AudioButton.setVisible(visible);
			if (!visible) {
				// setSelected(false) is ignored for a button of a ButtonGroup.
				modeBg.clearSelection();
			}
		}
	}

	/**
	 * Rebuilds the combo box in the manager's index order, so combo index i and
	 * deviceManager.getDevice(i) are the same device. DeviceSelectionListener and
	 * UpgradeButtonListener rely on that. Callers refresh the manager first.
	 */
	protected final void populateDeviceList() {
		deviceComboBox.removeAllItems();
		for (int i = 0; i < deviceManager.getDeviceCount(); ++i) {
			deviceComboBox.addItem(deviceManager.getDevice(i));
		}
	}

	/**
	 * Reselects a device by ID after the list has been rebuilt, and always ends in
	 * updateDeviceInfo, possibly with null. If several devices match, the last one wins. Example:
	 * ID "X" is absent and two devices are listed; index 0 is selected and "Device X not found.
	 * Selecting first one in the list." is logged. With an empty list it logs that no device is
	 * connected. A null ID selects the first device, or nothing, without logging.
	 */
	protected final void selectDevice(final String stlinkId) {
		StLinkDevice device = null;

		if (stlinkId != null) {
			for (int i = 0; i < deviceManager.getDeviceCount(); ++i) {
				final StLinkDevice candidate = deviceManager.getDevice(i);
				if (stlinkId.equals(candidate.getStlinkId())) {
					deviceComboBox.setSelectedIndex(i);
					device = candidate;
				}
			}
		}

		if ((device == null) && (deviceComboBox.getItemCount() > 0)) {
			deviceComboBox.setSelectedIndex(0);
			device = (StLinkDevice) deviceComboBox.getSelectedItem();
			if (stlinkId != null) {
				appendLog("Device " + stlinkId
						+ " not found. Selecting first one in the list.");
			}
		}

		if ((device == null) && (stlinkId != null)) {
			appendLog("Device " + stlinkId + " not found. No device connected.");
		}
		updateDeviceInfo(device);
	}

	/**
	 * A null device clears the selection and labels, disables open and upgrade, and hides the mode
	 * buttons and progress bar.
	 */
	protected final void updateDeviceInfo(final StLinkDevice device) {
		if (device == null) {
			deviceComboBox.setSelectedIndex(-1);
			openButton.setEnabled(false);
			upgradeButton.setEnabled(false);
			firmwareVersionLabel.setText("");
			lastFirmwareLabel.setText("");
			stlinkIdLabel.setText("");
			setModeButtonsVisible(false);
			if (programProgressBar != null) {
				programProgressBar.setVisible(false);
			}
		} else {
			// A busy device disables open and shows the progress bar. Upgrade is enabled only for
			// a device that is upgradeable and not busy.
			if (device.isBusy()) {
				openButton.setEnabled(false);
				if (programProgressBar != null) {
					programProgressBar.setVisible(true);
				}
			} else {
				openButton.setEnabled(true);
				if (programProgressBar != null) {
					programProgressBar.setVisible(false);
				}
			}
			stlinkIdLabel.setText(device.getStlinkId());
			if ((device.isUpgradeable()) && (!device.isBusy())) {
				upgradeButton.setEnabled(true);
			} else {
				upgradeButton.setEnabled(false);
			}
			// Both labels use the device's current mode, so mode 0 or 1 shows the fixed "V0J0S0"
			// for each.
			lastFirmwareLabel.setText(getVersionString(device.getMode(),
					device.getLastFirmwareVersion()));
			firmwareVersionLabel.setText(getVersionString(device.getMode(),
					device.getFirmwareVersion()));
			// Only mode 1 shows the mode buttons; any other mode hides them and clears their
			// selection.
			if (device.getMode() == 1) {
				setModeButtonsVisible(true);
			} else {
				setModeButtonsVisible(false);
			}
		}
	}

	/**
	 * A null version gives "Unknown", and modes 0 and 1 give "V0J0S0" whatever the version holds.
	 * Mode 7 shows the msc number after 'M'. Every other mode shows the swim number after a
	 * letter: 'A' for mode 6, 'M' for mode 5, otherwise 'S'. Example: mode 5 with stlink 2, jtag
	 * 30, swim 1 gives "V2J30M1".
	 */
	public static String getVersionString(final int mode,
			final VersionInfo version) {
		if (version == null) {
			return "Unknown";
		} else if ((mode == 1) || (mode == 0)) {
			return "V0J0S0";
		} else {
			if (mode == 7) {
				return "V" + version.stlinkVersion + "J" + version.jtagVersion
						+ "M" + version.mscVersion;
			} else {
				char swimChar = 'S';
				if (mode == 6) {
					swimChar = 'A';
				}
				if (mode == 5) {
					swimChar = 'M';
				}
				return "V" + version.stlinkVersion + "J" + version.jtagVersion + swimChar
						+ version.swimVersion;
			}
		}
	}

	/**
	 * Resets the bar to 0 with the given maximum and makes it determinate and visible. Unlike
	 * setProgressValue, it changes the bar directly without invokeLater.
	 */
	public final void startProgress(final int max) {
		if (programProgressBar != null) {
			programProgressBar.setMaximum(max);
			programProgressBar.setValue(0);
			programProgressBar.setIndeterminate(false);
			programProgressBar.setVisible(true);
		}
	}

	/**
	 * Queues a ProgressRunnable; a negative value hides the bar.
	 */
	public final void setProgressValue(final int progress) {
		if (programProgressBar != null) {
			SwingUtilities.invokeLater(new ProgressRunnable(this, progress));
		}
	}

	/**
	 * Queues a LogAppender on the event thread, and invokeLater keeps the lines in call order.
	 * Nothing is logged before logLabel exists.
	 */
	public final void appendLog(final String text) {
		if (logLabel != null) {
			SwingUtilities.invokeLater(new LogAppender(this, text));
		}
	}
}
