/*
 * Builds an explicit Intent from the app context to the class that InstanceFactory.resolveImpl
 * maps the given class to.
 */
package tiny.lib.misc.embedded;

import android.content.Intent;

import tiny.lib.misc.InstanceFactory;

/**
 * Utilities for creating Intents.
 */
public class IntentFactory {

	public static Intent intentFor(Class<?> activityClass) {
		return new Intent(InstanceFactory.getContext(),
			InstanceFactory.resolveImpl(activityClass));
	}
}
