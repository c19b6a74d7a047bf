/*
 * Worker that runs performUpgrade off the event thread for the device at a fixed index. done()
 * then hides the progress bar. On a zero result it leaves upgrade mode, copies the new version
 * into the firmware label and reports the outcome. Refresh and the combo box are re-enabled in
 * every case.
 */
package com.st.stlinkupgrade.gui;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

final class UpgradeTask extends SwingWorker {
    private int deviceIndex;
    private UpgradeButtonListener listener;

    UpgradeTask(final UpgradeButtonListener listener, final int deviceIndex) {
        this.listener = listener;
        this.deviceIndex = deviceIndex;
    }

    @Override
    public final void done() {
    	// Nonzero start value, so a failed get() skips the exit-upgrade path.
    	long upgradeResult = 0x34L;
        try {
            upgradeResult = (Long) get();
        } catch (InterruptedException | ExecutionException e1) {
            this.listener.window.deviceManager.reportError("Can't get result from programming task");
        }
        this.listener.window.programProgressBar.setVisible(false);
        if (upgradeResult == 0L) {
			// The variable now holds the exit result. 0 reports success, 4 a lost device, and any
			// other value its number, e.g. 9 gives "Failure exiting upgrade mode (Error 9).".
			upgradeResult = this.listener.window.deviceManager.exitUpgradeMode(this.listener.window.deviceManager.getDevice(this.deviceIndex));
            this.listener.window.upgradeButton.setEnabled(false);
            this.listener.window.setModeButtonsVisible(false);
            this.listener.window.openButton.setEnabled(true);
			// The last-firmware label already shows the version in the mode chosen before the
			// upgrade, so its text becomes the current version.
			this.listener.window.firmwareVersionLabel.setText(this.listener.window.lastFirmwareLabel.getText());
            if (upgradeResult != 0L) {
                if (upgradeResult == 4L) {
                    this.listener.window.deviceManager.reportError("ST-Link device lost when exiting upgrade mode.");
                } else {
                    this.listener.window.deviceManager.reportError("Failure exiting upgrade mode (Error " + upgradeResult + ").");
                }
            } else {
            	this.listener.window.deviceManager.reportError("Upgrade successful.");
            }
        }
        this.listener.window.refreshButton.setEnabled(true);
        this.listener.window.deviceComboBox.setEnabled(true);
    }

    @Override
    protected final Object doInBackground() {
        // deviceIndex refers to the list as it was when Upgrade was pressed. Refresh, open and the
        // combo box are disabled meanwhile, so the window does not rebuild that list during the
        // run.
        return this.listener.window.deviceManager.performUpgrade(this.listener.window.deviceManager.getDevice(this.deviceIndex));
    }
}
