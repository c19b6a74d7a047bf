/*
 * Rescans devices on request while keeping the current choice. It clears the log, remembers the
 * selected device's ID, has the manager refresh, rebuilds the combo box and reselects by that ID.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.StLinkDevice;

final class RefreshButtonListener implements ActionListener {
    private MainWindow window;
    
    RefreshButtonListener(final MainWindow window) {
        this.window = window;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
    	if (this.window.logLabel != null) {
    		this.window.logLabel.setText("");
    	}
    	final StLinkDevice device;
    	final String connectionName;
    	// With nothing selected the ID is null, so selectDevice picks the first device, if any,
    	// without logging.
    	if ((device = (StLinkDevice) this.window.deviceComboBox.getSelectedItem()) == null) {
    		connectionName = null;
    	} else {
    		connectionName = device.getStlinkId();
    	}
        // The ID must be read before populateDeviceList removes the items it came from.
        this.window.deviceManager.refresh();
        this.window.populateDeviceList();
        this.window.selectDevice(connectionName);
    }
}
