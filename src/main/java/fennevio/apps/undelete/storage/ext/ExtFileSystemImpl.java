package fennevio.apps.undelete.storage.ext;

import android.content.Context;

import fennevio.apps.undelete.storage.FileSystemListener;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.base.FileSystemImplBase;

/**
 * The binder side of a ExtFileSystem: fast and deep scans run through FileSystemImplBase.
 */
public class ExtFileSystemImpl extends FileSystemImplBase {
    public ExtFileSystemImpl(final Context context, final ExtFileSystem fs, final StorageVolume volume) {
        super(context, fs, volume);
    }

    @Override
    protected boolean onInitialize(final FileSystemListener listener) {
        // ExtFileSystem reads superblock and group descriptors when built, so no further setup is
        // done here.
        return true;
    }
}
