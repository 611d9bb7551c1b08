/*
 * Android screen that browses a plain directory tree and lets the user open files. onCreate reads
 * the start directory from saved state or from the launching intent. It then wires the list view
 * to a lazily built adapter and item manager and calls listDirectory. listDirectory records the
 * directory being left on a stack, clears the adapter and hands a DirectoryListingTask to a
 * background pool, which posts each sorted FSFileObject back through runOnUiThread. Tapping a
 * folder lists it with history recorded, tapping a file asks another app to view it, and back or
 * up pops the stack until it is empty and then leaves.
 */
package fennevio.apps.undelete.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileSystem;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.stream.FileContent;
import fennevio.apps.undelete.ui.base.AdActivity;
import fennevio.apps.undelete.ui.base.ClickableToast;
import fennevio.apps.undelete.ui.items.FileObjectLoader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Stack;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.jvm.internal.Ref;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import org.lucasr.smoothie.AsyncListView;
import org.lucasr.smoothie.ItemManager;

import tiny.lib.kt.extensions.IntentKt;
import tiny.lib.kt.extensions.LogKt;
import tiny.lib.dialogs.AppContext;
import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.app.ViewBindingsKt;

@ActivityLayout(layout = "R.layout.fs_list_activity")
public final class FSListActivity extends AdActivity {
    /**
     * Shared builder for intents that start this screen; the constructor argument is ignored.
     */
    final public static IntentFactory factory = new IntentFactory(null);
    @NonNull public static String getDirKey() { return FSListActivity.dirKey; }
    /**
     * Key under which the directory path travels as an intent extra and in saved state;
     * createIntent, onCreate and onSaveInstanceState all go through it, so they stay in step.
     */
    private static String dirKey = "dir";

    // Property descriptors handed to the delegates: listView, directory, loader, manager, adapter
    private static final KProperty[] delegatedProperties = new KProperty[]{
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class),
                    "listView", "getListView()Lorg/lucasr/smoothie/AsyncListView;")),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class),
                    "directory", "getDirectory()Ljava/lang/String;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class),
                    "loader", "getLoader()Lfahrbot/apps/undelete/ui/items/FileObjectLoader;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class),
                    "manager", "getManager()Lorg/lucasr/smoothie/ItemManager;")),
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(FSListActivity.class),
                    "adapter", "getAdapter()Lfahrbot/apps/undelete/ui/items/FileObjectLoader$FileObjectAdapter;"))};

    public final static class IntentFactory
    {
        private IntentFactory() {}

        public IntentFactory(DefaultConstructorMarker marker) {
            this();
        }

        @NonNull
        public final String getExtraKey() { return getDirKey(); }

        @NonNull
        public final Intent createIntent(@NonNull String dir)
        {
            // The path goes in as a string extra under the same key that onCreate reads back.
            return IntentKt.asIntent(FSListActivity.class, null, 1, null).putExtra(getExtraKey(), dir);
        }
    }

    /**
     * Reads a plain file through the FileContent interface by seeking before every read, so the
     * shared position field decides where read() continues.
     */
    private final static class RandomAccessStream extends FileContent
    {
        private final RandomAccessFile file;

        public RandomAccessStream(RandomAccessFile file) {
            super();
            this.file = file;
        }

        /**
         * Seeks to the requested position, stores it in the position field inherited from
         * FileContent, then reads up to length bytes into buf at offset. The result is
         * RandomAccessFile.read's count, or -1 at end of file. The lock keeps one caller's seek
         * and read from interleaving with another's.
         */
        @Override
        public int readAt(long position, @NonNull byte[] buf, int  offset, int length) throws IOException {
            synchronized (this) {
                file.seek(position);
                this.position = position;
                return file.read(buf, offset, length);
            }
        }

        /**
         * Reads a single byte at the stored position, so that field must already point where
         * reading should happen, for example after a readAt call.
         */
        @Override
        public int read() throws IOException {
            synchronized (this) {
                file.seek(position);
                return file.read();
            }
        }
    }

    /**
     * File-system entry adapted to the FileObject model used by the lists, with its name, size,
     * type and start block taken from the real file.
     */
    public final static class FSFileObject extends FileObject implements Comparable
    {
        @NonNull private final File file;
        @NonNull public File getFile() { return this.file; }

        public FSFileObject(@NonNull File file, long startBlock) {
            super(0);
            this.file = file;

            setName(file.getName());
            // The real length is known, so it serves as both the size and the estimated size.
            setSize(file.length());
            setEstimatedSize(file.length());
            setFileType(FileType.fromFile(file));
            setStartBlock(startBlock);
        }

        @Override
        protected void writeTypeData(android.os.Parcel parcel, int flags) {
            // These objects cannot be written into a Parcel; any attempt fails with
            // UnsupportedOperationException.
            throw new UnsupportedOperationException();
        }

        @NonNull
        @Override
        public String buildPath(@NonNull String dir, @NonNull String name, long startBlock) {
            // All three arguments are ignored; the path always comes from the wrapped File.
            return this.file.getAbsolutePath();
        }

        @Override
        public FileContent createStream(@NonNull FileSystem fs) {
            // Opens the file read-only. If that throws, as for a missing or unreadable file, a
            // warning is logged and null is returned, so callers must handle a null stream.
            FileContent retval = null;

            try {
                retval = new RandomAccessStream(new RandomAccessFile(this.file, "r"));
            } catch (Exception ex) {
                LogKt.logWarningForClass(this, "Failed to create IO!", ex);
            }

            return retval;
        }

        @Override
        public int compareTo(Object other)
        {
            // Passing anything other than an FSFileObject throws ClassCastException.
            return compareFiles((FSFileObject)other);
        }

        // Directories come before files; otherwise ordered by name
        public int compareFiles(@NonNull FSFileObject other)
        {
            // Example: a folder named "z" against a file named "a" gives -1, so the folder sorts
            // first. Two folders or two files fall through to String.compareTo on their names,
            // which is case-sensitive, so "B" sorts before "a".
            if (this.file.isDirectory() && !other.file.isDirectory())
                return -1;
            else if (!this.file.isDirectory() && other.file.isDirectory())
                return 1;
            else
                return this.file.getName().compareTo(other.file.getName());
        }
    }

    private final ReadOnlyProperty<FSListActivity, AsyncListView> listViewProperty = ViewBindingsKt.bindView$default(this, null, 1, null);
    public final AsyncListView getListView() { return this.listViewProperty.getValue(this, delegatedProperties[0]); }

    /**
     * Not-null delegate: reading the directory before the first setDirectory throws
     * IllegalStateException. That is why onCreate's first listDirectory call passes recordHistory
     * false.
     */
    private final ReadWriteProperty<Object, String> directoryProperty = Delegates.INSTANCE.notNull();
    public final void setDirectory(@NonNull String value) { this.directoryProperty.setValue(this, delegatedProperties[1], value); }
    @NonNull public final String getDirectory() { return this.directoryProperty.getValue(this, delegatedProperties[1]); }

    /**
     * Directories to return to: listDirectory pushes the one being left and navigateBack pops it.
     */
    private final Stack<String> history = new Stack<>();

    @NonNull
    private final Lazy<FileObjectLoader> loader = LazyKt.lazy(LazyThreadSafetyMode.NONE, new Function0<FileObjectLoader>() {
        @NonNull
        @Override
        public final FileObjectLoader invoke() {
            return new FileObjectLoader(FSListActivity.this);
        }
    });

    public final FileObjectLoader getLoader() { return loader.getValue(); }

    @NonNull
    private final Lazy<ItemManager> manager = LazyKt.lazy(LazyThreadSafetyMode.NONE, new Function0<ItemManager>() {
            @NonNull
            @Override
            public final ItemManager invoke() {
                // Loads item data through the loader on a pool of four threads, with preloading of
                // items ahead of the visible ones turned off.
                return new ItemManager.Builder(getLoader())
                        .setPreloadItemsEnabled(false)
                        .setPreloadItemsCount(0)
                        .setThreadPoolSize(4)
                        .build();
            }
        });

    public final ItemManager getManager() { return manager.getValue(); }

    @NonNull
    private final Lazy<FileObjectLoader.FileObjectAdapter> adapter = LazyKt.lazy(LazyThreadSafetyMode.NONE, new Function0<FileObjectLoader.FileObjectAdapter>() {
            @NonNull
            @Override
            public final FileObjectLoader.FileObjectAdapter invoke() {
                // Starts empty; each DirectoryListingTask fills it one item at a time.
                return getLoader().createAdapter(new ArrayList<FileObject>());
            }
        });

    public final FileObjectLoader.FileObjectAdapter getAdapter() { return adapter.getValue(); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over the launching intent, so after re-creation the screen
        // reopens the directory last stored by onSaveInstanceState rather than the one it was
        // started with.
        Bundle extras = (savedInstanceState == null)
                ? getIntent() == null ? null : getIntent().getExtras()
                : savedInstanceState;

        String someDir = (extras != null) ? extras.getString(factory.getExtraKey()) : null;

        // Without a directory there is nothing to show, so the screen closes.
        if (someDir == null) {
            finish();
            return;
        }

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = getAdapter().getItem(position);
                // Only FSFileObject items react to a tap; anything else is ignored.
                FSFileObject fsFileObj = (item instanceof FSFileObject) ? (FSFileObject)item : null;

                if (fsFileObj != null) {
                    switch (fsFileObj.getFileType()) {
                        case FOLDER: {
                            String path = fsFileObj.getFile().getAbsolutePath();
                            if (path == null) {
                                Intrinsics.throwNpe();
                            }
                            // Mask 2 makes the bridge use recordHistory true, so the current
                            // directory is pushed and back returns to it.
                            listDirectory(FSListActivity.this, path, false, 2, null);

                            break;
                        }

                        default: {
                            try {
                                // Other file types go to whatever app handles ACTION_VIEW for the
                                // file URI and its MIME type.
                                FSListActivity.this.startActivity(new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(Uri.fromFile(fsFileObj.getFile()), fsFileObj.getMimeType()));
                            } catch (Exception e) {
                                // If starting the viewer throws, as when no app matches, a toast
                                // reports it, and the toast's action does nothing.
                                ClickableToast.Companion.make(FSListActivity.this, R.string.no_app_found_to_show_file, (int)0, NoOpAction.INSTANCE).show();
                            }

                            break;
                        }
                    }
                }
            }
        });

        // The adapter and the item manager are created here on first access.
        getListView().setAdapter(getAdapter());
        getListView().setItemManager(getManager());

        // false because there is no current directory yet to record, and reading it would throw.
        listDirectory(someDir, false);
    }

    // Default-argument bridge: bit 2 of the mask means recordHistory takes its default (true)
    public static void listDirectory(FSListActivity self, String dir, boolean recordHistory, int mask, Object defaultImpl)
    {
        // A non-null last argument is rejected; the shown caller passes null.
        if (defaultImpl != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: listDirectory");
        }

        if ((mask & 2) != 0) {
            recordHistory = true;
        }

        self.listDirectory(dir, recordHistory);
    }

    public final void listDirectory(@NonNull String dir, boolean recordHistory) {
        // The push comes before setDirectory so that the stack holds the directory being left.
        if (recordHistory)
            history.push(getDirectory());

        setDirectory(dir);

        // Clearing before the task starts means the list fills only with entries of the new
        // directory as they arrive.
        getAdapter().clear();

        final ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setSubtitle(getDirectory());
        }

        // A fresh counter for each listing, so the numbering restarts at 1 for every directory.
        final Ref.LongRef dummyFileNo = new Ref.LongRef();
        dummyFileNo.element = 1L;

        // Listing runs off the UI thread; its results come back through runOnUiThread.
        AppContext.instance.getThreads().submitCached(new DirectoryListingTask(this, dummyFileNo));
    }

    /**
     * Returns true when there is nowhere to go back to (an empty stack or a null entry), telling
     * the caller to leave the screen. Otherwise it pops the previous directory and lists it
     * without recording, so the stack shrinks by one.
     */
    public final boolean navigateBack() {
        boolean retval = false;

        if (history.isEmpty()) {
            retval = true;
        } else {
            String entry = history.pop();
            if (entry != null) {
                listDirectory(entry, false);
            } else {
                retval = true;
            }
        }

        return retval;
    }

    @Override
    public boolean onNavigateUp() {
        boolean retval = false;

        // Up pops one level just like back; the activity finishes only when the history is
        // exhausted.
        if (navigateBack()) {
            finish();
            retval = true;
        }

        return retval;
    }

    @Override
    public void onBackPressed() {
        // Back normally steps up through the history; the default back handling runs only when the
        // history is empty.
        if (navigateBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the current directory is saved; the history stack starts empty after re-creation.
        outState.putString(factory.getExtraKey(), getDirectory());
    }

    public FSListActivity() {
        super();
    }

}
