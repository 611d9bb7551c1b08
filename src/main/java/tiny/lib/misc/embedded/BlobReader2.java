package tiny.lib.misc.embedded;

/** The licence library for one ABI (AbiLibraryFactory): the stand-in built for this machine. */
public class BlobReader2 extends StandInLibraryReader {
}
