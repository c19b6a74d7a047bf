/*
 * Handles the "STM32+Audio" radio button. It stores mode 6 on the device selected in the combo box
 * and redraws the last-firmware label in that mode's format, where mode 6 puts 'A' before the swim
 * number. Nothing happens when no device is selected.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.StLinkDevice;

final class AudioModeListener implements ActionListener {
    private MainWindow window;

    AudioModeListener(final MainWindow window) {
        this.window = window;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        final StLinkDevice device = (StLinkDevice) this.window.deviceComboBox.getSelectedItem();
        if (device != null) {
            device.setMode(6);
            this.window.lastFirmwareLabel.setText(MainWindow.getVersionString(6, device.getLastFirmwareVersion()));
        }
    }
}
