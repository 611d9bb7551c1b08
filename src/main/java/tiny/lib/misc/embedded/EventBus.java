/*
 * Delivers string-keyed events, with optional arguments, to registered listeners on the handler
 * each one chose. Posting, registering and unregistering are all queued as runnables on
 * dispatchHandler's thread, so the key-to-listener table is read and changed only there, in call
 * order. dispatchEvent then posts one callback per listener onto that listener's handler, and sets
 * the thread-local current handler and listener while the callback runs. Listener maps are
 * weak-keyed, so a listener with no other strong reference can drop out without being
 * unregistered.
 */
package tiny.lib.misc.embedded;

import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import tiny.lib.log.TinyLog;
import tiny.lib.misc.InstanceFactory;

/**
 * Custom implementation of event bus.
 */
@SuppressWarnings({"UnusedDeclaration", "unused"}) public final class EventBus implements Handler.Callback {

	// Null rather than empty arrays: register then uses only the single key, and dispatch calls
	// onEvent with no arguments.
	private static final String[] NO_KEYS = null;
	private static final Object[] NO_ARGS = null;

	public static EventBus getInstance() {
		return InstanceHolder.instance;
	}

	// Holder class, so the singleton and its handler threads are created on first use of
	// getInstance or a static helper.
	static final class InstanceHolder {
		static final EventBus instance = new EventBus();
	}

	public interface EventListener {
		void onEvent(String key, Object... args) throws RemoteException;
	}

	private static class HandlerRef {
		final Handler handler;

		HandlerRef(Handler handler) {
			this.handler = handler;
		}
	}

	// Set only while a listener callback runs and cleared in finally, so listener code can ask
	// which handler and listener it runs under; elsewhere both read null.
	ThreadLocal<Handler> currentHandler = new ThreadLocal<Handler>();
	ThreadLocal<EventListener> currentListener = new ThreadLocal<EventListener>();
	private final Map<String, Map<EventListener, HandlerRef>> listeners = new HashMap<String, Map<EventListener,  HandlerRef>>();
	final Handler dispatchHandler;

	{
		// Runs before eventHandler's field initializer; the two different names give two separate
		// threads from ThreadPools.newHandler.
		dispatchHandler = ThreadPools.newHandler("Events", this);
	}

	private  final Handler eventHandler = ThreadPools.newHandler("Events_EVENTS", this);
	private  final Handler sharedHandler = InstanceFactory.getUiHandler();

	private EventBus() {
	}

	// Delivery is asynchronous, and a null or empty key is dropped silently; registrations posted
	// earlier are processed first on the same thread.
	public EventBus post(final String key, final Object... args) {
		if (!StringUtils.isEmpty(key)) {
			dispatchHandler.post(new Runnable() {
				@Override
				public void run() {
					dispatchEvent(key, args);
				}
			});
		}
		return this;
	}

	public EventBus post(final String key) {
		return post(key, NO_ARGS);
	}

	public static void postEvent(final String key, final Object... args) {
		InstanceHolder.instance.post(key, args);
	}

	public static void postEvent(final String key) {
		InstanceHolder.instance.post(key);
	}

	public EventBus register(final EventListener listener, final Handler handler, final String key, final String... keys) {
		if (listener != null && (!StringUtils.isEmpty(key) || (keys != null && keys.length != 0))) {
			// A null handler falls back to eventHandler, and one HandlerRef serves every key of
			// this call; registering a listener again under a key replaces its handler.
			final HandlerRef ref = new HandlerRef(handler == null ? eventHandler : handler);
			dispatchHandler.post(new Runnable() {
				@Override
				public void run() {
					if (!StringUtils.isEmpty(key)) {
						addListener(key, listener, ref);
					}
					if (keys != null && keys.length != 0) {
						for (String someKey : keys) {
							addListener(someKey, listener, ref);
						}
					}
				}
			});
		}
		return this;
	}

	// shared picks the handler from InstanceFactory.getUiHandler(), otherwise the bus's own event
	// thread.
	public EventBus register(final EventListener listener, final boolean shared, final String key, final String... keys) {
		return register(listener, shared ? sharedHandler : eventHandler, key, keys);
	}

	public EventBus register(final EventListener listener, final boolean shared, final String key) {
		return register(listener, shared, key, NO_KEYS);
	}

	public static void registerGlobal(final EventListener listener, final boolean shared, final String key, final String... keys) {
		InstanceHolder.instance.register(listener, shared, key, keys);
	}

	public static void registerGlobal(final EventListener listener, final boolean shared, final String key) {
		InstanceHolder.instance.register(listener, shared, key);
	}

	public static void register(final EventListener listener, final String key) {
		InstanceHolder.instance.register(listener, false, key);
	}

	// Null or empty keys remove the listener from every key; callbacks already posted to its
	// handler still run.
	public EventBus unregister(final EventListener listener, final String... keys) {
		dispatchHandler.post(new Runnable() {
			@Override
			public void run() {
				if (keys != null && keys.length > 0) {
					for (String key : keys) {
						removeListener(key, listener);
					}
				} else {
					removeListenerFromAll(listener);
				}
			}
		});
		return this;
	}

	public static void unregisterAll(final EventListener listener) {
		InstanceHolder.instance.unregister(listener, NO_KEYS);
	}

	private void addListener(String key, EventListener listener, HandlerRef handlerRef) {
		Map<EventListener, HandlerRef> listenerMap = listeners.get(key);
		if (listenerMap == null) {
			listenerMap = createListenerMap();
			listeners.put(key, listenerMap);
		}
		listenerMap.put(listener, handlerRef);
	}

	private Map<EventListener, HandlerRef> createListenerMap() {
		return new WeakHashMap<EventListener, HandlerRef>();
	}

	private void dispatchEvent(final String key, final Object... args) {
		if (!StringUtils.isEmpty(key)) {
			final Map<EventListener, HandlerRef> listeners = getListeners(key);
			if (listeners != null) {
				for (Map.Entry<EventListener, HandlerRef> entry : listeners.entrySet()) {
					if (entry != null) {
						final EventListener listener = entry.getKey();
						final HandlerRef ref = entry.getValue();
						if (listener != null && ref != null) {
							// One runnable per listener, so an exception is logged and does not
							// stop the others; null args reach onEvent as an empty varargs array.
							ref.handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										currentHandler.set(ref.handler);
										currentListener.set(listener);
										if (args != null) {
											listener.onEvent(key, args);
										} else {
											listener.onEvent(key);
										}
									} catch (Exception ex) {
										TinyLog.errorWithArgAndThrowable("Events", "fireEvent()", ex);
									} finally {
										currentHandler.set(null);
										currentListener.set(null);
									}
								}
							});
						} else {
							break;
						}
					}
				}
			}
		}
	}

	private Map<EventListener, HandlerRef> getListeners(String key) {
		return listeners.get(key);
	}

	private void removeListenerFromAll(EventListener listener) {
		for (String event : listeners.keySet()) {
			removeListener(event, listener);
		}
	}

	private void removeListener(String eventKey, EventListener listener) {
		Map<EventListener, HandlerRef> keyListeners = getListeners(eventKey);
		if (keyListeners != null) {
			keyListeners.remove(listener);
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		return true;
	}
}
