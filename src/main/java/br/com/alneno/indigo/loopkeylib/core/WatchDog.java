package br.com.alneno.indigo.loopkeylib.core;

class WatchDog implements Runnable {
    private boolean _done;
    private WatchDogListener _watchDogListener;

    @Override
    public void run() {
        int timeout = 0;
        // Twelve 500 ms sleeps give a six second limit; an interrupt does not count toward it.
        while (!_done && timeout < 12) { // 6 seg
            try {
                Thread.sleep(500);
                timeout++;
            } catch (InterruptedException e) {
                // ignore
            }
        }
        // The listener is read without the lock, so an unregister just after this check may leave
        // it null.
        if (!_done) {
            _watchDogListener.onTimeOutExpired();
        }
    }

    /**
     * Each register starts a new thread; an older thread still running shares the same done flag
     * and listener.
     */
    synchronized void register(WatchDogListener listener) {
        _watchDogListener = listener;
        _done = false;
        new Thread(this).start();
    }

    synchronized void unregister() {
        _done = true;
        _watchDogListener = null;
    }

    interface WatchDogListener {
        void onTimeOutExpired();
    }
}
