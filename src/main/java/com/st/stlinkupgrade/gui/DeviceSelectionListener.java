/*
 * Shows the picked device's details through MainWindow.updateDeviceInfo whenever the combo box
 * selection changes. It clears the log only while listeningToSelection is true, so reselection
 * done by ConnectTask keeps earlier messages.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.StLinkDevice;

final class DeviceSelectionListener implements ActionListener {
    private MainWindow window;
    
    DeviceSelectionListener(MainWindow window) {
        this.window = window;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
    	if (this.window.listeningToSelection) {
    		if (this.window.logLabel != null) {
    			this.window.logLabel.setText("");
    		}
    	}
        final int deviceIndex;
        // A negative index means nothing is selected, so the panel is left as it is.
        if ((deviceIndex = window.deviceComboBox.getSelectedIndex()) >= 0) {
            final StLinkDevice device = window.deviceManager.getDevice(deviceIndex);
            window.updateDeviceInfo(device);
        }
    }
}
