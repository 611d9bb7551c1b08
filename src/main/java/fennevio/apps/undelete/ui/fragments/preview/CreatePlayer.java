/*
 * Turns a FileObject into a prepared, non-looping MediaPlayer; VideoPreviewFragment installs the
 * shared INSTANCE as its preview load function, so LoadPreviewTask calls it.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.media.MediaPlayer;
import android.os.ParcelFileDescriptor;

import fennevio.apps.undelete.storage.FileObject;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CreatePlayer extends Lambda<MediaPlayer> implements Function1<FileObject, MediaPlayer> {
    public static final CreatePlayer INSTANCE = new CreatePlayer();

    CreatePlayer() {
        super(1);
    }

    @Override
    public final MediaPlayer invoke(FileObject it) {
        try {
            Intrinsics.checkParameterIsNotNull(it, "it");
            MediaPlayer mediaPlayer = new MediaPlayer();
            final ParcelFileDescriptor fd = it.openFd();
            // The descriptor is closed in finally once setDataSource and prepare have returned or
            // thrown.
            try {
                mediaPlayer.setDataSource(fd.getFileDescriptor());
                mediaPlayer.prepare();
                mediaPlayer.setLooping(false);
            } finally {
                fd.close();
            }
            return mediaPlayer;
        } catch (Throwable thrown) {
            // Any Throwable, including a checked IOException from setDataSource or prepare, leaves
            // unchanged, so LoadPreviewTask's catch sees the real cause.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
