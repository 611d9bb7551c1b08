/*
 * Five task states; StateNotifications maps each to a notification builder.
 */
package fennevio.apps.undelete.ui.base;

public enum TaskState {
    Running,
    Paused,
    Finished,
    Pending,
    Cancelled
}
