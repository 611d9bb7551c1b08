/*
 * Picks a BlockInputStream implementation for each NativeLoader ABI and inherits the "tinymisc"
 * library name from MiscBase. Each listed ABI gets a fresh instance on every call, and an unlisted
 * ABI gets null.
 */
package tiny.lib.misc.embedded;

import tiny.lib.misc.stream.BlockInputStream;

public class AbiLibraryFactory extends MiscBase {
    @Override
    public BlockInputStream resolve(NativeLoader.Abi abi) {
        switch (abi) {
            case Arm64eabiV8:
                return new BlobReader();
            case Armeabi:
                return new EmbeddedBlobReader();
            case ArmeabiV7:
                return new EmbeddedData();
            case Mips:
                return new EmbeddedDataReader();
            case Mips64:
                return new EmbeddedArchive();
            case MipsR2:
                return new MipsR2Reader();
            case MipsR2Sf:
                return new MipsR2SfReader();
            case x86:
                return new BlobReader2();
            case x86_64:
                return new ByteTable();
            // Any ABI without a case above ends here, so callers must handle a null stream.
            default:
                return null;
        }
    }
}
