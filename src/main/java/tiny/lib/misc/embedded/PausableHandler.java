/*
 * While queueing is set, holds dispatched messages in a side queue instead of handling them; flush
 * turns queueing off and resends them.
 */
package tiny.lib.misc.embedded;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PausableHandler extends Handler {

	private Queue<Message> pendingMessages = new ConcurrentLinkedQueue<Message>();
	private volatile boolean queueing;
	private boolean discarding;

	public PausableHandler() {
		super();
	}

	public PausableHandler(Looper looper) {
		super(looper);
	}

	public PausableHandler(Looper looper, Callback callback) {
		super(looper, callback);
	}

    private Runnable flushRunnable = new Runnable() {
        public void run() {
            flush();
        }
    };

	@Override
	public void dispatchMessage(Message msg) {
		if(discarding) return;
		if (msg.getCallback() == flushRunnable || !queueing) {
			super.dispatchMessage(msg);
		} else {
			// A copy is kept because the Looper recycles the original after dispatch.
			pendingMessages.add(Message.obtain(msg));
		}
	}

	public void flush() {
		removeCallbacks(flushRunnable);
		queueing = false;
		// Each message is sent to the front, so pending A then B run as B then A.
		while (!pendingMessages.isEmpty()) {
			sendMessageAtFrontOfQueue(pendingMessages.poll());
		}
	}
}
