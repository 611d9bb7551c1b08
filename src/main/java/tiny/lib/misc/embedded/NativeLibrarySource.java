/*
 * Supplies a library stream per ABI, or null if there is none, plus a name for error messages.
 */
package tiny.lib.misc.embedded;

import tiny.lib.misc.stream.BlockInputStream;

public abstract class NativeLibrarySource {

	public abstract BlockInputStream resolve(NativeLoader.Abi abi);

	public abstract String getName();

}
