/*
 * Lets an activity supply the instance id ActivityStack matches records by.
 */
package tiny.lib.misc.app;

public interface ActivityInstanceIdProvider {
	
	public int getActivityInstanceId();

}
