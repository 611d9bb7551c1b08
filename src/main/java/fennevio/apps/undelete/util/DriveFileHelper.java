/*
 * Helpers that drive an asynchronous GDriveSync client: saveFile lists a folder, then either
 * updates the first same-titled untrashed file or uploads a new one from a caller-supplied stream,
 * while mkdirs splits a slash path and resolves it one level at a time through ensureFolders and
 * findOrCreateFolder. Each public entry first builds a task object and runs the caller's block on
 * it to install callbacks, then starts the request. Results come back only through those callbacks
 * (start, ready file, error code), never as return values. Synchronous failures are mapped to the
 * fixed codes -4 or -7.
 */
package fennevio.apps.undelete.util;

import com.google.api.services.drive.model.File;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import tiny.lib.log.TinyLog;
import tiny.lib.sync.GDriveSync;

/**
 * Holds only static functions whose first parameter is the GDriveSync client, so they read as
 * extensions of it; none of them keeps state between calls.
 */
public final class DriveFileHelper {

    // Writes the task's stream to fileName in the folder: an existing, untrashed file of that name
    // is updated, otherwise a new file is uploaded. The stream is closed once the request ends.
    public static final void saveFile(GDriveSync $receiver, String fileName, String _folderId_, Function1<? super DriveFolderTask, Unit> block) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(fileName, "fileName");
        Intrinsics.checkParameterIsNotNull(block, "block");
        // The block runs synchronously before any request starts, so every callback it sets is in
        // place before the first event can arrive.
        DriveFolderTask newTask = new DriveFolderTask();
        block.invoke(newTask);
        DriveFolderTask task = newTask;
        try {
            $receiver.requestFileList(_folderId_, (GDriveSync.ListCallback) new GDriveSync.ListCallback() {
                @Override
                public void onListed(List<File> list) {
                    File file;
                    // The stream provider is invoked only after the listing succeeds, so no stream
                    // is opened when the list request fails or never starts.
                    final InputStream is = (InputStream) task.getStreamProvider().invoke();
                    try {
                        if (list != null) {
                            Iterator iterator = list.iterator();
                            Object match = null;
                            while (true) {
                                if (iterator.hasNext()) {
                                    Object candidate = iterator.next();
                                    // Titles must match exactly; the loop stops at the first hit.
                                    // If that first hit is trashed, a new file is uploaded even
                                    // when a later entry with the same title is not trashed.
                                    if (Intrinsics.areEqual((Object) fileName, (Object) ((File) candidate).getTitle())) {
                                        match = candidate;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                            file = (File) match;
                        } else {
                            file = null;
                        }
                        File item = file;
                        if (item != null) {
                            Boolean explicitlyTrashed = item.getExplicitlyTrashed();
                            // A null explicitlyTrashed flag counts as not trashed, so such a file
                            // is updated in place.
                            if (!(explicitlyTrashed != null ? explicitlyTrashed.booleanValue() : false)) {
                                $receiver.updateFile(is, item.getId(), (String) null, (GDriveSync.UpdateCallback) new GDriveSync.UpdateCallback() {
                                    @Override
                                    public void onUpdated(String id, File updated) {
                                        // A completed update with no file object is reported as
                                        // -7. The stream is closed after the outcome callback on
                                        // both success and error, and a failing close is only
                                        // logged.
                                        if (updated != null) {
                                            task.getOnFileReady().invoke(updated);
                                        } else {
                                            task.getOnError().invoke(-7);
                                        }
                                        try {
                                            if (is != null) {
                                                is.close();
                                            }
                                        } catch (Exception closeError) {
                                            TinyLog.warnWithThrowable("safeCall", (Throwable) closeError, new Object[0]);
                                        }
                                    }

                                    @Override
                                    public void onStarted(String id) {
                                    }

                                    @Override
                                    public void onError(String id, int errorCode) {
                                        task.getOnError().invoke(errorCode);
                                        try {
                                            if (is != null) {
                                                is.close();
                                            }
                                        } catch (Exception closeError) {
                                            TinyLog.warnWithThrowable("safeCall", (Throwable) closeError, new Object[0]);
                                        }
                                    }
                                });
                                // Returning here keeps the update path from falling through to an
                                // upload of the same stream.
                                return;
                            }
                        }
                        // Reached when the list is null, no title matches, or the match is
                        // explicitly trashed; the new file gets fileName inside the given folder.
                        $receiver.uploadFile(is, fileName, _folderId_, (GDriveSync.UploadCallback) new GDriveSync.UploadCallback() {
                            @Override
                            public void onStarted(String id) {
                            }

                            @Override
                            public void onError(String id, int errorCode) {
                                task.getOnError().invoke(errorCode);
                                try {
                                    if (is != null) {
                                        is.close();
                                    }
                                } catch (Exception closeError) {
                                    TinyLog.warnWithThrowable("safeCall", (Throwable) closeError, new Object[0]);
                                }
                            }

                            @Override
                            public void onUploaded(String id, File uploaded) {
                                if (uploaded != null) {
                                    task.getOnFileReady().invoke(uploaded);
                                } else {
                                    task.getOnError().invoke(-7);
                                }
                                try {
                                    if (is != null) {
                                        is.close();
                                    }
                                } catch (Exception closeError) {
                                    TinyLog.warnWithThrowable("safeCall", (Throwable) closeError, new Object[0]);
                                }
                            }
                        });
                    } catch (Exception e) {
                        // Any exception thrown while picking the file or starting the update or
                        // upload is reported as -7, and the stream is closed here because no
                        // upload callback will do it.
                        task.getOnError().invoke(-7);
                        InputStream inputStream = is;
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                                Unit unit = Unit.INSTANCE;
                            } catch (Exception closeError) {
                                TinyLog.warnWithThrowable("safeCall", (Throwable) closeError, new Object[0]);
                                return;
                            }
                        }
                        try {
                            Unit unit2 = Unit.INSTANCE;
                        } catch (Exception unitError) {
                            TinyLog.warnWithThrowable("safeCall", (Throwable) unitError, new Object[0]);
                        }
                    }
                }

                @Override
                public void onStarted() {
                    // onStart fires for the listing request only; the later update or upload
                    // starts are ignored.
                    task.getOnStart().invoke();
                }

                @Override
                public void onError(int errorCode) {
                    task.getOnError().invoke(errorCode);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown synchronously by requestFileList land here and become -4;
            // asynchronous failures arrive through onError instead.
            task.getOnError().invoke(-4);
        }
    }

    // Finds or creates the first folder of names, then continues with the rest inside it.
    private static final void ensureFolders(GDriveSync $receiver, List<String> names, String parentId, DriveBatchTask batch) {
        // CollectionsKt.first throws NoSuchElementException on an empty list, so a path such as
        // "/" that yields no names fails here rather than through batch's onError.
        findOrCreateFolder($receiver, CollectionsKt.first(names), parentId, folderTask -> {
            folderTask.setOnFileReady(folder -> {
                // Example for names ["a","b","c"]: "a" is resolved under parentId, then ["b","c"]
                // under a's id, then ["c"] under b's id. Only the folder for "c" reaches batch's
                // onFileReady; the intermediate folders are not reported, and batch's onStart is
                // never forwarded.
                List<String> rest = CollectionsKt.drop(names, 1);
                if (rest.isEmpty()) {
                    batch.getOnFileReady().invoke(folder);
                } else {
                    ensureFolders($receiver, rest, folder.getId(), batch);
                }
                return Unit.INSTANCE;
            });
            // An error at any level ends the chain, so folders already created above that level
            // stay in place.
            folderTask.setOnError(errorCode -> {
                batch.getOnError().invoke(errorCode);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }

    /**
     * Default-argument bridge for mkdirs: bit 2 of mask marks rootId as omitted, which turns it
     * into null; a non-null superCall is rejected outright.
     */
    public static /* synthetic */ void mkdirs$default(GDriveSync sync, String path, String rootId, Function1 block, int mask, Object superCall) {
        if (superCall != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: mkdirs");
        }
        String parent;
        if ((mask & 2) != 0) {
            parent = null;
        } else {
            parent = rootId;
        }
        mkdirs(sync, path, parent, block);
    }

    public static final void mkdirs(GDriveSync $receiver, String path, String rootId, Function1<? super DriveBatchTask, Unit> block) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(path, "path");
        Intrinsics.checkParameterIsNotNull(block, "block");
        DriveBatchTask batch = new DriveBatchTask();
        block.invoke(batch);
        // Splits on "/" with ignoreCase false and limit 0 (no limit), keeping empty segments, e.g.
        // "/a//b/" gives ["", "a", "", "b", ""].
        Iterable parts = StringsKt.split((CharSequence) path, new String[]{"/"}, false, 0);
        Collection names = new ArrayList();
        for (Object part : parts) {
            // Dropping empty segments turns the example above into ["a","b"], so leading, trailing
            // and doubled slashes do not create nameless folders.
            if (!Intrinsics.areEqual((Object) (String) part, (Object) "")) {
                names.add(part);
            }
        }
        // rootId is passed through unchanged as the parent of the first level, including when it
        // is null.
        ensureFolders($receiver, (List) names, rootId, batch);
    }

    public static final void findOrCreateFolder(GDriveSync $receiver, String folderName, String parentId, Function1<? super DriveBatchTask, Unit> block) {
        Intrinsics.checkParameterIsNotNull($receiver, "$receiver");
        Intrinsics.checkParameterIsNotNull(folderName, "folderName");
        Intrinsics.checkParameterIsNotNull(block, "block");
        DriveBatchTask newTask = new DriveBatchTask();
        block.invoke(newTask);
        DriveBatchTask task = newTask;
        try {
            // The lookup mirrors saveFile: the first entry in parentId whose title equals
            // folderName exactly wins.
            $receiver.requestFileList(parentId, (GDriveSync.ListCallback) new GDriveSync.ListCallback() {
                @Override
                public void onListed(List<File> list) {
                    File file;
                    if (list != null) {
                        Iterator iterator = list.iterator();
                        Object match = null;
                        while (true) {
                            if (iterator.hasNext()) {
                                Object candidate = iterator.next();
                                if (Intrinsics.areEqual((Object) folderName, (Object) ((File) candidate).getTitle())) {
                                    match = candidate;
                                    break;
                                }
                            } else {
                                break;
                            }
                        }
                        file = (File) match;
                    } else {
                        file = null;
                    }
                    File item = file;
                    // The entry's type is not checked, so any untrashed item with that title is
                    // returned as the folder; only a missing or explicitly trashed match triggers
                    // creation.
                    if (item == null || Boolean.TRUE.equals(item.getExplicitlyTrashed())) {
                        try {
                            $receiver.createFolder(folderName, parentId, (GDriveSync.UploadCallback) new GDriveSync.UploadCallback() {
                                @Override
                                public void onUploaded(String id, File created) {
                                    if (created != null) {
                                        task.getOnFileReady().invoke(created);
                                    } else {
                                        // A completed create with no file object is reported as
                                        // -4.
                                        task.getOnError().invoke(-4);
                                    }
                                }

                                @Override
                                public void onStarted(String id) {
                                    // onStart can therefore fire twice per call, once for the
                                    // listing and once for the folder creation.
                                    task.getOnStart().invoke();
                                }

                                @Override
                                public void onError(String id, int errorCode) {
                                    task.getOnError().invoke(errorCode);
                                }
                            });
                        } catch (Exception e) {
                            // A synchronous exception from createFolder is reported as -4, the
                            // same code as a failed listing start.
                            task.getOnError().invoke(-4);
                        }
                    } else {
                        task.getOnFileReady().invoke(item);
                    }
                }

                @Override
                public void onStarted() {
                    task.getOnStart().invoke();
                }

                @Override
                public void onError(int errorCode) {
                    task.getOnError().invoke(errorCode);
                }
            });
        } catch (Exception e) {
            // Exceptions thrown while starting the listing are reported as -4; later failures come
            // through the list callback's onError.
            task.getOnError().invoke(-4);
        }
    }
}
