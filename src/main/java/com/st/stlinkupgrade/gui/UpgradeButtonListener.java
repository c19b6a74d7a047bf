/*
 * Starts a firmware upgrade of the selected device. It derives the mode from the selected radio
 * button and passes index and mode to prepareUpgrade. It then locks the device-related controls
 * and queues an UpgradeTask to run on its own thread.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import com.st.stlinkupgrade.core.StLinkDevice;

final class UpgradeButtonListener implements ActionListener {
    /**
     * Package-visible so UpgradeTask reaches the window through this listener.
     */
    final MainWindow window;

    UpgradeButtonListener(final MainWindow window) {
        this.window = window;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
    	if (this.window.logLabel != null) {
    		this.window.logLabel.setText("");
    	}
        final int deviceIndex;
        if ((deviceIndex = this.window.deviceComboBox.getSelectedIndex()) >= 0) {
            // Mode stays 0 when no radio button is selected, as when the buttons were hidden,
            // which also clears their selection. The ButtonGroup allows at most one selection, so
            // at most one of the assignments below applies.
            int mode = 0;
            if (this.window.stm32OnlyButton.isSelected()) {
                mode = 2;
            }
            if (this.window.stm8OnlyButton.isSelected()) {
                mode = 3;
            }
            if (this.window.stm32Stm8Button.isSelected()) {
                mode = 4;
            }
            if (this.window.stm32MsdVcpButton.isSelected()) {
            	final StLinkDevice device;
            	// Type 3 gives 7 and any other type gives 5. When no item can be read, 5 is used.
            	if ((device = (StLinkDevice) this.window.deviceComboBox.getSelectedItem()) != null) {
            		if (device.getType() == 3) {
            			mode = 7;
            		}
            		else {
            			mode = 5;
            		}
            	} else {
            		mode = 5;
            	}                
            }
            if (this.window.stm32AudioButton.isSelected()) {
                mode = 6;
            }
            // Runs on the event thread before the worker starts, with the index read above.
            this.window.deviceManager.prepareUpgrade(deviceIndex, mode);
            // Upgrade, open, refresh and the combo box are disabled so the list and selection stay
            // put while the task uses deviceIndex. UpgradeTask.done always re-enables refresh and
            // the combo box, and re-enables open only after a zero result.
            this.window.upgradeButton.setEnabled(false);
            this.window.setModeButtonsVisible(false);
            this.window.openButton.setEnabled(false);
            this.window.refreshButton.setEnabled(false);
            this.window.deviceComboBox.setEnabled(false);
            final UpgradeTask upgradeTask = new UpgradeTask(this, deviceIndex);
            SwingUtilities.invokeLater(new WorkerStarter(this.window, upgradeTask));
        }
    }
}
