/*
 * Runnable base class whose post hands work to InstanceFactory.post.
 */
package tiny.lib.misc.embedded;

import tiny.lib.misc.InstanceFactory;

public abstract class PostingRunnable implements Runnable {

	protected void post(Runnable runnable) {
		InstanceFactory.post(runnable);
	}
}
