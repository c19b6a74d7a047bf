/*
 * Handles the "STM32+STM8" button. It stores mode 4 on the selected device and redraws the
 * last-firmware label with 'S' and the swim number. UpgradeButtonListener derives the upgrade mode
 * again from the selected button.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import com.st.stlinkupgrade.core.StLinkDevice;

final class Stm32Stm8ModeListener implements ActionListener {
    private MainWindow window;

    Stm32Stm8ModeListener(final MainWindow window) {
        this.window = window;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        final StLinkDevice device;
        if ((device = (StLinkDevice) this.window.deviceComboBox.getSelectedItem()) != null) {
            device.setMode(4);            
            this.window.lastFirmwareLabel.setText(MainWindow.getVersionString(4, device.getLastFirmwareVersion()));
        }
    }
}
