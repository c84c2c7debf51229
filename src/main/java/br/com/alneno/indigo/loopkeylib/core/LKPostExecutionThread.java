package br.com.alneno.indigo.loopkeylib.core;

/**
 * Interface used to queue runnable tasks
 */
public interface LKPostExecutionThread {
    /**
     * Queue a new task post {@link Runnable} to be executed in the appropriate thread
     *
     * @param r post {@link Runnable} to be executed
     */
    void post(Runnable r);
}
