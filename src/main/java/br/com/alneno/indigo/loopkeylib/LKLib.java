package br.com.alneno.indigo.loopkeylib;

import android.content.Context;

import br.com.alneno.indigo.loopkeylib.bluetooth.LKBLEScanner;
import br.com.alneno.indigo.loopkeylib.core.LKPostExecutionThread;

/**
 * Holds the library's dependencies. install may be called again (the app calls it on every pod
 * update); the scanner, and so a running scan, is kept while the application stays the same.
 */
public class LKLib {
    private static Context _context;
    private static LKPostExecutionThread _postExecutionThread;
    private static LKBLEScanner _bleManager;

    public static synchronized void install(Context context, LKPostExecutionThread postExecutionThread) {
        // Only the application context is kept, so these statics hold no activity.
        Context appContext = context.getApplicationContext();
        // A new scanner is made only on first install or when the application context changes, so
        // repeated installs keep a running scan.
        if (_bleManager == null || _context != appContext) {
            _bleManager = new LKBLEScanner();
        }
        _context = appContext;
        _postExecutionThread = postExecutionThread;
    }

    public static synchronized LKBLEScanner provideBleManager() {
        return _bleManager;
    }

    public static synchronized LKPostExecutionThread providePostExecutionThread() {
        return _postExecutionThread;
    }

    public static synchronized Context provideContext() {
        return _context;
    }
}
