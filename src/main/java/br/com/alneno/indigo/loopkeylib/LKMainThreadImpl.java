package br.com.alneno.indigo.loopkeylib;

import android.os.Handler;
import android.os.Looper;

import br.com.alneno.indigo.loopkeylib.core.LKPostExecutionThread;

/**
 * Runs the posted tasks on the main looper
 */
public class LKMainThreadImpl implements LKPostExecutionThread {
    /**
     * Bound to the main looper when constructed, so this can be created from any thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    @Override
    public void post(Runnable r) {
        _handler.post(r);
    }
}
