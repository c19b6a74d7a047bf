/*
 * Handles the "STM32+MSD+VCP" button, whose mode depends on the device type: type 3 gets mode 7
 * and every other type gets mode 5. The last-firmware label is redrawn in the chosen mode's
 * format.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.StLinkDevice;

final class Stm32MsdVcpModeListener implements ActionListener {
    private MainWindow window;

    Stm32MsdVcpModeListener(final MainWindow window) {
        this.window = window;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
    	
        final StLinkDevice device;
        if ((device = (StLinkDevice) this.window.deviceComboBox.getSelectedItem()) != null) {
        	// Both branches print 'M', but from different fields. With stlink 2, jtag 30 and msc
        	// 5, type 3 shows "V2J30M5". Other types show the swim number after 'M'.
        	if (device.getType() == 3) {
        		device.setMode(7);
        		this.window.lastFirmwareLabel.setText(MainWindow.getVersionString(7, device.getLastFirmwareVersion()));
        		
        	} else {
        		device.setMode(5);        
        		this.window.lastFirmwareLabel.setText(MainWindow.getVersionString(5, device.getLastFirmwareVersion()));
        	}
        }
    }
}
