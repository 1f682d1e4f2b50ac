/*
 * Runs Runnables on the Android main looper so that HttpRequest can deliver callbacks on the UI
 * thread; one eagerly created instance serves all callers.
 */
package org.dalsaren.laboratoryfree.request;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class MainThreadExecutor {

    private static final MainThreadExecutor INSTANCE = create();

    public static MainThreadExecutor getInstance() {
        return INSTANCE;
    }

    private static MainThreadExecutor create() {
        return new MainThreadExecutor();
    }

    public void post(Runnable r) {
        // Each call makes a new HandlerExecutor bound to the main looper. The task is queued and
        // runs later, never inline, even when post is called from the main thread.
        executor().execute(r);
    }

    private Executor executor() {
        return new HandlerExecutor();
    }

    static class HandlerExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }
}
