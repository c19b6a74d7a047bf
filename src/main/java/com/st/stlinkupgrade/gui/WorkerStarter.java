/*
 * Runnable queued with invokeLater that starts the given worker on a new plain thread.
 * doInBackground runs on that thread, while SwingWorker still calls done() on the event thread.
 */
package com.st.stlinkupgrade.gui;

import javax.swing.SwingWorker;

final class WorkerStarter implements Runnable {
    private SwingWorker task;

    WorkerStarter(final MainWindow window, final SwingWorker task) {
        this.task = task;
    }

    @Override
    public final void run() {
        new Thread(this.task).start();
    }
}
