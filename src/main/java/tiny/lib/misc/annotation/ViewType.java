package tiny.lib.misc.annotation;

/** Enum for view types used by {@link ViewInject}. */
public enum ViewType {
	/**
	 * ContentView and ExActionBar are the only targets ViewInject can name.
	 */
	ContentView, 
	ExActionBar
}
