/*
 * Uncaught-exception handler that only logs the thread name and the stack trace. attach just keeps
 * a reference to the engine.
 */
package unnamed;

import android.util.Log;

/**
 * Logs the exceptions it is handed.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public GameEngine engine;

    public void attach(GameEngine engine) {
        this.engine = engine;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        Log.e("CrashHandler", "exception in thread " + thread.getName(), exception);
    }
}
