/*
 * When the window is closing, disconnects every device the manager lists, in index order, then
 * ends the JVM with status 0.
 */
package com.st.stlinkupgrade.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseListener extends WindowAdapter {
    private MainWindow window;

    WindowCloseListener(final MainWindow window) {
        this.window = window;
    }

    @Override
    public final void windowClosing(final WindowEvent e) {
        for (int i = 0; i < this.window.deviceManager.getDeviceCount(); ++i) {
            this.window.deviceManager.getDevice(i).disconnect();
        }
        System.exit(0);
    }
}
