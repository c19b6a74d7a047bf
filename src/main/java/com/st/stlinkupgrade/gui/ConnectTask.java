/*
 * Background worker that calls the device manager's connect on its own thread. On completion it
 * refreshes and repopulates the device list, reselects the device by ID, and enables Upgrade only
 * when the connect result is 0. Every other result disables it.
 */
package com.st.stlinkupgrade.gui;

import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import com.st.stlinkupgrade.core.StLinkDevice;

final class ConnectTask extends SwingWorker {
    private StLinkDevice device;
    private String connectionName;
    private MainWindow window;

    ConnectTask(final MainWindow window, final StLinkDevice device, final String connectionName) {
        this.window = window;
        this.device = device;
        this.connectionName = connectionName;
    }

    @Override
    public final void done() {
    	// Nonzero start value, so an interrupted or failed get() leaves Upgrade disabled.
    	long connectResult = 0x34L;
        try {
        	connectResult = (Long) get();
        } catch (InterruptedException | ExecutionException e1) {
            window.deviceManager.reportError("Can't get result from connecting task");
        }
        window.connectProgressBar.setVisible(false);
        window.deviceManager.refresh();
        // Turned off while the list is rebuilt and reselected, so DeviceSelectionListener keeps
        // the log text. That includes any "not found" line that selectDevice appends.
        window.listeningToSelection = false;
        window.populateDeviceList();
        window.selectDevice(this.connectionName);
        window.listeningToSelection = true;
        if (connectResult == 0L) {
            window.upgradeButton.setEnabled(true);
        } else {
            window.upgradeButton.setEnabled(false);
        }
    }

    @Override
    protected final Object doInBackground() {
        return window.deviceManager.connect(this.device);
    }
}
