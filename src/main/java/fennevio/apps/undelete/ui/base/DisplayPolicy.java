/*
 * Three display choices; StateNotifications stores one, and it defaults to Never.
 */
package fennevio.apps.undelete.ui.base;

public enum DisplayPolicy {
    Always,

    Background,

    Never
}
