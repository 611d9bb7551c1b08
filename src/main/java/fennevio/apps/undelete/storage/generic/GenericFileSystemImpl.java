/*
 * Ties a GenericFileSystem and its volume into FileSystemImplBase. Initialization does no work of
 * its own and reports success at once.
 */
package fennevio.apps.undelete.storage.generic;

import android.content.Context;

import fennevio.apps.undelete.storage.FileSystemListener;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.storage.base.FileSystemImplBase;

/**
 * The binder side of a GenericFileSystem: raw blocks for the deep scan.
 */
public class GenericFileSystemImpl extends FileSystemImplBase {
    public GenericFileSystemImpl(final Context context, final GenericFileSystem fs, final StorageVolume volume) {
        super(context, fs, volume);
    }

    @Override
    protected boolean onInitialize(final FileSystemListener listener) {
        // Returns true without calling the listener.
        return true;
    }
}
