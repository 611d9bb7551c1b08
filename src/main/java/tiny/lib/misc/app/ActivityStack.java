package tiny.lib.misc.app;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import tiny.lib.log.TinyLog;

/**
 * Tracks live activities that implement ActivityInstanceIdProvider, newest first, holding each
 * only weakly so the stack never keeps an activity alive.
 */
public class ActivityStack {
	
	public static class ActivityRecord {
		public final Class<? extends Activity> activityClass;
		WeakReference<Activity> activityRef;
		public final boolean isMiscActivity;
		public final int instanceId;
		public final HashMap<String, Object> extras;

		ActivityRecord(Activity activity) {
			activityClass = activity.getClass();
			activityRef = new WeakReference<>(activity);
			isMiscActivity = activity instanceof ActivityInstanceIdProvider;
			// Non-provider activities get id 0; push() drops their records, so this value never
			// reaches the stack.
			instanceId = isMiscActivity ? ((ActivityInstanceIdProvider) activity).getActivityInstanceId() : 0;
			extras = new HashMap<>();
		}

		public <T extends Activity> T getActivity() {
			return activityRef != null ? (T) activityRef.get() : null;
		}

		/**
		 * A provider activity also matches by class and instance id, so a recreated instance with the
		 * same id finds the old record even after the weak reference is cleared.
		 */
		public boolean matches(Activity activity) {
			if (activity instanceof ActivityInstanceIdProvider) {
				if (activity.equals(getActivity()))
					return true;
				if (instanceId == ((ActivityInstanceIdProvider) activity).getActivityInstanceId()
						&& activityClass == activity.getClass())
					return true;
			}
			return activity.equals(getActivity());
		}
	}
	
	/** Stack of activities. Top is index 0. */
	private static final LinkedList<ActivityRecord> activityStack = new LinkedList<>();

	static ListIterator<ActivityRecord> stackIterator() {
		return activityStack.listIterator();
	}

	/** Returns an iterator positioned right after the matching record, or null if none matches. */
	static ListIterator<ActivityRecord> findRecordIterator(Activity activity) {
		if (activity != null) {
			ListIterator<ActivityRecord> recordIterator = stackIterator();
			while (recordIterator.hasNext()) {
				if (recordIterator.next().matches(activity))
					return recordIterator;
			}
		}
		return null;
	}

	/**
	 * A record with the same class and instance id keeps its stack position and only gets its
	 * reference swapped; otherwise the new record goes on top.
	 */
	static void push(Activity activity) {
		ActivityRecord record = new ActivityRecord(activity);
		/*
		 * Only activities that provide an instance id are kept on the stack
		 */
		if (record.isMiscActivity) {
			/*
			 * Reuse an existing record with the same class and instance id
			 */
			ListIterator<ActivityRecord> iterator = activityStack.listIterator();
			while (iterator.hasNext()) {
				ActivityRecord existing = iterator.next();
				if (existing.instanceId == record.instanceId && existing.activityClass == record.activityClass) {
					// replace reference to new instance
					existing.activityRef = new WeakReference<>(activity);
					record = null;
					break;
				}
			}
			if (record != null)
				activityStack.addFirst(record);
			return;
		}
		TinyLog.infoWithArg("pushing non misc activity(%s) to stack, ignore", record.activityClass.getName());
	}

	/**
	 * Returns false for non-provider activities and when no record matches; only the first match
	 * is removed.
	 */
	static boolean remove(Activity activity) {
		boolean removed = false;
		if (!(activity instanceof ActivityInstanceIdProvider)) {
			TinyLog.infoWithArg("remove non misc activity from stack(%s), ignore", activity.getClass().getName());
		} else {
			ListIterator<ActivityRecord> iterator = findRecordIterator(activity);
			if (iterator != null) {
				iterator.remove();
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Skips records whose activity has been collected, so a cleared top entry falls through to the
	 * next live one; null if none are live.
	 */
	public static Activity getTopActivity() {
		ListIterator<ActivityRecord> iterator = stackIterator();
		while (iterator.hasNext()) {
			Activity activity = iterator.next().getActivity();
			if (activity != null)
				return activity;
		}
		return null;
	}
}
