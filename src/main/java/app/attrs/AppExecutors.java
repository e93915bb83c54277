/*
 * Holds the app's three executors in one lazily created instance. Database work runs in order on a
 * single thread. Network work shares three threads. Work that must touch views is posted to the
 * main looper.
 */
package app.attrs;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The app's executors: one thread for the database, a pool whose queue can be inspected for the
 * network, and the main thread.
 */
public class AppExecutors {
    private static AppExecutors instance;

    private final Executor diskIO = Executors.newSingleThreadExecutor();
    /**
     * The core size equals the maximum size, so the pool keeps exactly three threads and the zero
     * keep-alive never applies. Extra tasks wait in the unbounded queue rather than being
     * rejected.
     */
    private final ThreadPoolExecutor networkIO =
            new ThreadPoolExecutor(3, 3, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs each task through Handler.post, so the task runs later on the main thread even when the
     * caller is already on it.
     */
    private final Executor mainThread = mainHandler::post;

    /**
     * Synchronized so that two threads calling it first at the same moment cannot each create an
     * instance.
     */
    public static synchronized AppExecutors getInstance() {
        if (instance == null) {
            instance = new AppExecutors();
        }
        return instance;
    }

    public Executor diskIO() {
        return diskIO;
    }

    public Executor networkIO() {
        return networkIO;
    }

    public Executor mainThread() {
        return mainThread;
    }
}
