/*
 * Thread that lowers itself to the lowest Java priority and to Linux nice value 19 before running
 * its wrapped task.
 */
package com.jalvolia.zoom.sdk;

final class PriorityThread extends Thread {
    private Runnable target;

    PriorityThread(Runnable runnable) {
        super();
        this.target = runnable;
    }

    @Override
    public final void run() {
        this.setPriority(1);
        android.os.Process.setThreadPriority(19);
        this.target.run();
    }
}
