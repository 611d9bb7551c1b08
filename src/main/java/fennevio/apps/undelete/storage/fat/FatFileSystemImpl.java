package fennevio.apps.undelete.storage.fat;

import android.content.Context;

import fennevio.apps.undelete.storage.FileSystemListener;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.base.FileSystemImplBase;

/**
 * The binder side of a FatFileSystem: fast and deep scans run through FileSystemImplBase.
 */
public class FatFileSystemImpl extends FileSystemImplBase {
    public FatFileSystemImpl(final Context context, final FatFileSystem fs, final StorageVolume volume) {
        super(context, fs, volume);
    }

    @Override
    protected boolean onInitialize(final FileSystemListener listener) {
        // FatFileSystem reads its boot sector when opened, so no further setup is done here.
        return true;
    }
}
