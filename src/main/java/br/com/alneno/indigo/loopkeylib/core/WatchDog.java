package br.com.alneno.indigo.loopkeylib.core;

class WatchDog implements Runnable {
    private volatile boolean _done;
    private volatile Thread _thread;
    private WatchDogListener _watchDogListener;

    @Override
    public void run() {
        int timeout = 0;
        // Twelve 500 ms sleeps give a six second limit; an interrupt does not count toward it.
        while (!_done && _thread == Thread.currentThread() && timeout < 12) { // 6 seg
            try {
                Thread.sleep(500);
                timeout++;
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // Checked and read under the lock, so an unregister or a later register cannot slip in
        // between the check and the call.
        synchronized (this) {
            if (!_done && _thread == Thread.currentThread()) {
                _watchDogListener.onTimeOutExpired();
            }
        }
    }

    /**
     * Each register starts a new thread; an older thread still running stops without firing.
     */
    synchronized void register(WatchDogListener listener) {
        _watchDogListener = listener;
        _done = false;
        _thread = new Thread(this);
        _thread.start();
    }

    synchronized void unregister() {
        _done = true;
        _watchDogListener = null;
    }

    interface WatchDogListener {
        void onTimeOutExpired();
    }
}
