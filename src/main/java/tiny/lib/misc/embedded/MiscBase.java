/*
 * Pins the native library name to "tinymisc"; getName is final, so subclasses cannot change it.
 */
package tiny.lib.misc.embedded;

public abstract class MiscBase
        extends NativeLibrarySource {
    @Override
    public final String getName() {
        return "tinymisc";
    }
}
