/*
 * Runnable queued by MainWindow.setProgressValue that applies one progress value on the event
 * thread. A value of zero or more shows the bar at that value; any negative value hides it.
 */
package com.st.stlinkupgrade.gui;

final class ProgressRunnable implements Runnable {
    private int value;
    private MainWindow window;

    ProgressRunnable(final MainWindow window, final int value) {
        this.window = window;
        this.value = value;
    }

    @Override
    public final void run() {
        if (this.value >= 0) {
        	this.window.programProgressBar.setVisible(true);
        	this.window.programProgressBar.setValue(this.value);
        } else {
        	this.window.programProgressBar.setVisible(false);
        }
    }
}
