/*
 * Runs one Dropbox upload configured through a DriveFileTask: the caller's block fills in the
 * task, the stream and size are read from it, and the manager's start, complete, error and
 * progress events are forwarded to the task's callbacks. The stream is closed once the upload ends
 * in completion or error, or at once if enqueueing throws.
 */
package fennevio.apps.undelete.util;

import com.dropbox.client2.ProgressListener;

import java.io.InputStream;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import tiny.lib.log.TinyLog;
import tiny.lib.sync.DropboxManager;

public final class FileUploadHelper {
    /**
     * A Kotlin extension on DropboxManager, hence the receiver check; the block runs synchronously
     * before anything is read from the task, so its settings must be complete when it returns.
     */
    public static final void upload(final DropboxManager dropboxManager, String path, Function1<? super DriveFileTask, Unit> block) {
        Intrinsics.checkParameterIsNotNull(dropboxManager, "$receiver");
        Intrinsics.checkParameterIsNotNull(path, "path");
        Intrinsics.checkParameterIsNotNull(block, "block");
        final DriveFileTask driveFileTask = new DriveFileTask();
        block.invoke(driveFileTask);
        // Obtained before the try, so a provider that throws reaches the caller without any error
        // callback.
        final InputStream inputStream = (InputStream) driveFileTask.getStreamProvider().invoke();
        try {
            dropboxManager.enqueueUpload(inputStream, ((Number) driveFileTask.getSize().invoke()).longValue(), path, new DropboxManager.UploadListener() {
                @Override
                public void onComplete(String str) {
                    // The complete callback runs before the stream is closed, so it still sees an
                    // open stream.
                    driveFileTask.getOnComplete().invoke();
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        // A failure to close is only logged; the callback has already run.
                        TinyLog.warnWithThrowable("safeCall", (Throwable) e, new Object[0]);
                    }
                }

                @Override
                public void onStarted(String str) {
                    driveFileTask.getOnStart().invoke();
                }

                @Override
                public void onError(String str, int i) {
                    driveFileTask.getOnError().invoke(i);
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        TinyLog.warnWithThrowable("safeCall", (Throwable) e, new Object[0]);
                    }
                }
            }, new ProgressListener() {
                @Override
                public void onProgress(long j, long j2) {
                    driveFileTask.getOnProgress().invoke(Long.valueOf(j), Long.valueOf(j2));
                }
            });
        } catch (Exception e) {
            // A throw while enqueueing is reported as error code -13 through the same error
            // callback that receives upload failures.
            driveFileTask.getOnError().invoke(-13);
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception closeError) {
                TinyLog.warnWithThrowable("safeCall", (Throwable) closeError, new Object[0]);
            }
        }
    }
}
