/*
 * Starts a connection to the selected device without blocking the event thread. It clears the log,
 * shows an indeterminate spinner and queues a ConnectTask. The task's done() later hides the
 * spinner and rebuilds the device list.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import com.st.stlinkupgrade.core.StLinkDevice;

final class ConnectButtonListener implements ActionListener {
    private MainWindow window;

    ConnectButtonListener(final MainWindow window) {
        this.window = window;
    }

    @Override
    public final void actionPerformed(final ActionEvent e) {
        if (this.window.logLabel != null) {
            this.window.logLabel.setText("");
        }
        final StLinkDevice device = (StLinkDevice) this.window.deviceComboBox.getSelectedItem();
        if (device != null) {
            this.window.connectProgressBar.setIndeterminate(true);
            this.window.connectProgressBar.setVisible(true);
            // The ID is read now because ConnectTask reselects the device by ID once the combo box
            // items have been replaced. An index or item reference would not survive that rebuild.
            final String connectionName = device.getStlinkId();
            final ConnectTask connectTask = new ConnectTask(window, device, connectionName);
            SwingUtilities.invokeLater(new WorkerStarter(window, connectTask));
        }
    }
}
