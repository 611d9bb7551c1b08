package tiny.lib.misc.context;

import android.content.Context;

/**
 * Holds a context and gives access to its string resources.
 */
public class ContextAccessor  {

	/**
	 * Wrapped context.
	 */
	protected Context context;

	/**
	 * Create a new instance of the adapter with a context.
	 *
	 * @param context the context to wrap.
	 */
	public ContextAccessor(Context context) {
		this.context  = context;
	}


	/**
	 * Reads string resources through the wrapped context; a null context fails here with
	 * NullPointerException.
	 */
	public String getString(int id) {
		return this.context.getString(id);

	}


}
