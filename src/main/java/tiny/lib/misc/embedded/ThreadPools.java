/*
 * Holds process-wide executors and named handler threads. newHandler keeps one started
 * HandlerThread per name, reusing it while it is alive and replacing it once it has died. Each
 * call wraps that thread's looper in a new PausableHandler, so handlers asking for the same name
 * share one thread. The method is synchronized, so two callers cannot start duplicate threads for
 * one name.
 */
package tiny.lib.misc.embedded;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tiny.lib.log.TinyLog;

/**
 * Centralized class for managing threads and executors.
 */
@SuppressWarnings({"UnusedDeclaration", "unused", "WeakerAccess"})
public class ThreadPools {

	private static ExecutorService cachedExecutor = Executors.newCachedThreadPool();

	private static ExecutorService fixedExecutor = Executors.newFixedThreadPool(20);

	private static int threadCount = 0;

	private static SparseArray<ExecutorService> sparseExecutors = new SparseArray<>();

	private static HashMap<String, HandlerThread> namedThreads = new HashMap<>();
	private static HashMap<Handler, HandlerThread> handlerThreads = new HashMap<>();

	private static int threadNameCounter = 1;
	private static Handler executorHandler;

	static {
		HandlerThread ht = new HandlerThread("ExExecutor thread");
		ht.start();
		executorHandler = new Handler(ht.getLooper());
	}

	public static void submitCached(final PostingRunnable task) {
		// Wraps the task so any Throwable is logged and reported instead of being kept in the
		// discarded Future.
		cachedExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} catch (Throwable t) {
					TinyLog.errorWithThrowable("ExExecutor.submitCached()", t);
					TinyLog.reportException("ExExecutor.submitCached()", t);
				}
			}
		});
	}

	private static synchronized String nextThreadName(final String prefix) {
		// The counter is incremented before use, so the first name is, for example, "Events-2"; a
		// null prefix becomes "ExTh".
		return (prefix == null ? "ExTh" : prefix) +"-" + Integer.toHexString(++threadNameCounter);
	}

	public static synchronized PausableHandler newHandler(final String threadName, final Handler.Callback callback) {
		return newHandler(threadName, 10, callback);
	}

	public static synchronized PausableHandler newHandler(final String threadName, int priority, final Handler.Callback callback) {
		HandlerThread ht = namedThreads.get(threadName);
		if (ht == null) {
			ht = new HandlerThread(nextThreadName(threadName), priority);
			ht.start();
			// The map is keyed by the requested name, not the generated thread name.
			namedThreads.put(threadName, ht);
		} else if (!ht.isAlive()){
			try {
				namedThreads.remove(threadName);
			} catch (Exception ignored) { }
			ht = new HandlerThread(nextThreadName(threadName), priority);
			ht.start();
			namedThreads.put(threadName, ht);
		}
		return callback != null ? new PausableHandler(ht.getLooper(), callback) : new PausableHandler(ht.getLooper());
	}

}
