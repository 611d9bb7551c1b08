/*
 * Declares a long count and an Object lookup by string key.
 */
package fennevio.apps.undelete.storage.sqlite;

public interface ValueSource {

    long getCount();

    Object fetchValue(String index);
}
