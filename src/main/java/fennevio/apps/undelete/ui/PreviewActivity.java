/*
 * Shows one recovered file full-screen and lets the user save, share or upload it. onCreate reads
 * the volume and a file index from the saved state or launch intent, resolves the file through
 * FileSystemScanner into currentFile, and mounts a preview fragment chosen by file category;
 * without a volume the activity finishes. Menu actions go through the unlock prompt, which then
 * runs a RestoreAction or an upload lambda. A save chains RestoreAction, DestinationHandler and
 * CopyFileTask, which share this activity's restore progress panel, abort flag and
 * restoreInProgress flag. The wizard and upload methods forward to RestoreWizardKt helpers.
 */
package fennevio.apps.undelete.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ActionProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.ShareActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.content.FileObjectContentProvider;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.ui.base.AdActivity;
import fennevio.apps.undelete.ui.base.ClickableToast;
import fennevio.apps.undelete.ui.base.ProgressPanel;
import fennevio.apps.undelete.ui.base.RestoreDialogs;
import fennevio.apps.undelete.ui.base.UnlockPrompt;
import fennevio.apps.undelete.ui.base.wizard.RestoreWizard;
import fennevio.apps.undelete.ui.fragments.preview.AudioPreviewFragment;
import fennevio.apps.undelete.ui.fragments.preview.EpubPreviewFragment;
import fennevio.apps.undelete.ui.fragments.preview.ImagePreviewFragment;
import fennevio.apps.undelete.ui.fragments.preview.PreviewFragment;
import fennevio.apps.undelete.ui.fragments.preview.TextPreviewFragment;
import fennevio.apps.undelete.ui.fragments.preview.VideoPreviewFragment;
import fennevio.apps.undelete.ui.fragments.preview.ZipPreviewFragment;
import fennevio.apps.undelete.ui.widgets.GrowingLayout;
import fennevio.apps.undelete.ui.widgets.SmartUpdateFrame;
import fennevio.apps.undelete.util.FileSystemScanner;
import fennevio.apps.undelete.util.Preferences;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import tiny.lib.ads.AdCallback;
import tiny.lib.ads.AdInjector;
import tiny.lib.kt.extensions.IntentKt;
import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.app.ViewBindingsKt;
import tiny.lib.misc.embedded.EventBus;

@ActivityLayout(layout = "R.layout.preview_activity")
public final class PreviewActivity extends AdActivity implements UnlockPrompt, RestoreDialogs, RestoreWizard, EventBus.EventListener {
    /**
     * Shared builder for launch intents; its constructor ignores the marker argument.
     */
    public static final PreviewIntentFactory factory = new PreviewIntentFactory(null);

    // Property metadata used by the delegated views and values below.
    private static final KProperty[] propertyDelegates = {
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewActivity.class), "progress",
                    "getProgress()Lfahrbot/apps/undelete/ui/widgets/GrowingLayout;")),
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewActivity.class), "noPreviewText",
                    "getNoPreviewText()Landroid/widget/TextView;")),
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewActivity.class), "mainFrame",
                    "getMainFrame()Lfahrbot/apps/undelete/ui/widgets/SmartUpdateFrame;")),
            (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewActivity.class), "volume",
                    "getVolume()Lfahrbot/apps/undelete/storage/StorageVolume;")),
            (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewActivity.class), "restoreProgress",
                    "getRestoreProgress()Lfahrbot/apps/undelete/ui/base/ProgressHolder;"))};

    private ActionMode actionMode;

    /**
     * Set in onCreate only when the scanner resolves the file index and null otherwise, so the
     * menu, upload and DestinationHandler code check it before use.
     */
    private FileObject currentFile;

    /**
     * Backs setAbortable and isAbortable; it is separate from busyFlag.
     */
    private boolean busy;

    /**
     * Set true by DestinationHandler when a copy starts and false by CopyFileTask when it ends,
     * both through the static setter, and reset in onCreate.
     */
    private boolean restoreInProgress;

    /**
     * View bindings read through getProgress, getNoPreviewText and getMainFrame, which pass
     * indices 0, 1 and 2 of propertyDelegates; volume and restoreProgress use 3 and 4.
     */
    private final ReadOnlyProperty<PreviewActivity, GrowingLayout> progressView$delegate = ViewBindingsKt.bindView$default(this, null, 1, null);
    private final ReadOnlyProperty<PreviewActivity, TextView> noPreviewTextView$delegate = ViewBindingsKt.bindView$default(this, null, 1, null);
    private final ReadOnlyProperty<PreviewActivity, SmartUpdateFrame> mainFrameView$delegate = ViewBindingsKt.bindView$default(this, null, 1, null);

    /**
     * Returned by getAbortFlag and passed by CopyFileTask to FileSystemScanner.saveFile as the
     * abort flag for the copy.
     */
    private final AtomicBoolean busyFlag = new AtomicBoolean(false);

    /**
     * Reset to true in onCreate and cleared on every back press, even when leaving is then
     * refused.
     */
    private boolean allowBack = true;
    /**
     * Kotlin notNull delegates: reading either value before it is set throws
     * IllegalStateException; restoreProgress is set early in onCreate, volume only when one was
     * supplied.
     */
    private final ReadWriteProperty<Object, StorageVolume> volumeDelegate = Delegates.INSTANCE.notNull();
    private final ReadWriteProperty<Object, ProgressPanel> restoreProgressDelegate = Delegates.INSTANCE.notNull();

    /**
     * These static accessors let the restore lambdas and the interstitial callback reach this
     * activity's private state.
     */
    public static final AdInjector getDelegate(PreviewActivity activity) {
        return activity.getAdManager();
    }

    public static final void setRestoreInProgress(PreviewActivity activity, boolean restoreInProgress) {
        activity.restoreInProgress = restoreInProgress;
    }

    public static final FileObject getCurrentFile(PreviewActivity activity) {
        return activity.currentFile;
    }

    /**
     * The dialog helper calls restore with the chosen folder path; file is passed through
     * unchecked, and DestinationHandler rereads currentFile itself.
     */
    public void restoreToFolder(final FileObject file, final StorageVolume volume, final Function1<? super String, Unit> restore) {
        Intrinsics.checkParameterIsNotNull(restore, "restore");
        RestoreDialogs.SaveDialogHelper.restoreToFolder(this, file, volume, restore);
    }

    @Override
    public void iterateFiles(final ScanActivity.PeekingIterator<FileObject> files, final String s,
            final Function1<? super FileObject, Unit> start, final Function1<? super Boolean, Unit> end) {
        // These wizard and upload methods only run Kotlin non-null checks, which throw with the
        // quoted name on null, and forward to the matching RestoreWizardKt helper.
        Intrinsics.checkParameterIsNotNull(files, "files");
        Intrinsics.checkParameterIsNotNull(s, "folderId");
        Intrinsics.checkParameterIsNotNull(start, "start");
        Intrinsics.checkParameterIsNotNull(end, "end");
        RestoreWizard.RestoreWizardKt.uploadNextInFolder(this, files, s, start, end);
    }

    @Override
    public void startUpload(final List<? extends FileObject> list) {
        // Reached from the Drive menu action with a one-item list.
        RestoreWizard.RestoreWizardKt.startDriveUpload(this, list);
    }

    @Override
    public void uploadToFolder(final List<? extends FileObject> files, final String path, final ProgressPanel progressPanel) {
        Intrinsics.checkParameterIsNotNull(path, "path");
        Intrinsics.checkParameterIsNotNull(progressPanel, "progressHolder");
        RestoreWizard.RestoreWizardKt.uploadListWithProgress(this, files, path, progressPanel);
    }

    @Override
    public void uploadToPath(final List<? extends FileObject> files, final String folder, final String path, final ProgressPanel progressPanel) {
        Intrinsics.checkParameterIsNotNull(folder, "folder");
        Intrinsics.checkParameterIsNotNull(path, "path");
        Intrinsics.checkParameterIsNotNull(progressPanel, "progressHolder");
        RestoreWizard.RestoreWizardKt.uploadListToDriveFolder(this, files, folder, path, progressPanel);
    }

    @Override
    public void showUnlockPrompt(final boolean isImage, final int titleRes, final int messageRes, final int positiveRes,
            final int negativeRes, final Function0<Unit> onPurchased) {
        Intrinsics.checkParameterIsNotNull(onPurchased, "onPurchased");
        UnlockPrompt.UnlockPromptHelper.showPurchasePrompt(this, isImage, titleRes, messageRes, positiveRes, negativeRes, onPurchased);
    }

    @Override
    public void uploadFromIterator(final ScanActivity.PeekingIterator<FileObject> files, final String s,
            final Function1<? super FileObject, Unit> start, final Function1<? super Boolean, Unit> end) {
        Intrinsics.checkParameterIsNotNull(files, "files");
        Intrinsics.checkParameterIsNotNull(s, "path");
        Intrinsics.checkParameterIsNotNull(start, "start");
        Intrinsics.checkParameterIsNotNull(end, "end");
        RestoreWizard.RestoreWizardKt.uploadNextFile(this, files, s, start, end);
    }

    /**
     * Reached from the Dropbox menu action; it calls startFolderUpload, not startUpload.
     */
    public void restoreFiles(final List<? extends FileObject> list) {
        RestoreWizard.RestoreWizardKt.startFolderUpload(this, list);
    }

    /**
     * Back navigation proceeds only when the wizard reports it is cancelled; onBackPressed
     * consults this.
     */
    public boolean canLeave() {
        return RestoreWizard.RestoreWizardKt.isCancelled(this);
    }

    @Override
    public ActionMode getActionMode() {
        return actionMode;
    }

    @Override
    public AtomicBoolean getAbortFlag() {
        // CopyFileTask reads this through the activity and hands it to saveFile.
        return this.busyFlag;
    }

    @Override
    public void setAbortable(final boolean busy) {
        this.busy = busy;
    }

    @Override
    public boolean isAbortable() {
        return this.busy;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Window window = getWindow();

        if (null != window) {
            // Full-screen window.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        super.onCreate(bundle);
        // Inflated against the progress layout for its layout parameters but not attached;
        // DestinationHandler adds this view when a restore starts and CopyFileTask removes it.
        final View inflate = this.getLayoutInflater().inflate(R.layout.progress_scan_progress, (ViewGroup)this.getProgress(), false);

        if (inflate == null) {
            Intrinsics.throwNpe();
        }

        // The panel is stored before any restore can start, since getRestoreProgress throws until
        // it is set.
        this.setRestoreProgress(new ProgressPanel(inflate, null, 2, null));
        this.restoreInProgress = false;
        this.allowBack = true;
        final ActionBar supportActionBar = this.getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setTitle(R.string.app_name_ab);
        }

        this.getProgress().setNeighbourView(this.getMainFrame());
        this.getNoPreviewText().setVisibility(View.GONE);

        // A saved state takes priority: on recreation it holds the volume and index written by
        // onSaveInstanceState; otherwise the launch intent's extras from PreviewIntentFactory are
        // used.
        if (bundle == null) {
            final Intent intent = this.getIntent();

            if (intent != null) {
                bundle = intent.getExtras();
            } else {
                bundle = null;
            }
        }

        StorageVolume volume;
        if (bundle != null) {
            // The volume is a Parcelable under ScanActivity's volume key, the same key used by
            // PreviewIntentFactory and onSaveInstanceState.
            volume = (StorageVolume) bundle.getParcelable(ScanActivity.ScanIntents.getEXTRA_VOLUME());
        } else {
            volume = null;
        }

        // Without a volume the activity closes at once, so nothing below runs and the volume
        // delegate stays unset.
        if (volume == null) {
             finish();
        } else {
             this.setVolume(volume);
            int fileId;
            if (bundle != null) {
                // -1 is the default when the key is absent and also what onSaveInstanceState
                // writes when there was no file; either way only the no-preview text shows.
                fileId = bundle.getInt(FileSystemScanner.Companion.getFileIndexName(), -1);
            } else {
                fileId = -1;
            }

            if (fileId == -1) {
                this.getNoPreviewText().setVisibility(View.VISIBLE);
            }
            else{
                // When the scanner has no file for this index, the no-preview text is shown
                // instead.
                final FileObject file = FileSystemScanner.Companion.getInst().getFile(fileId);
                if (file != null) {
                    this.currentFile = file;
                    // Analytics failures are swallowed so they cannot stop the preview.
                    try {
                        Answers.getInstance().logCustom(
                                new CustomEvent("File Preview").putCustomAttribute("Type", file.getFileType().name()).putCustomAttribute("Category", FileType.FileCategoryTabs.getCategoryName(file.getFileType().category)));
                    } catch (final Throwable t) {}
                    final ActionBar supportActionBar2 = this.getSupportActionBar();

                    if (supportActionBar2 != null) {
                        supportActionBar2.setSubtitle(file.getDisplayName());
                    }

                    // Only the first matching branch applies: category 1 gets the image viewer;
                    // EPUB is tested next, so an EPUB gets its own viewer unless its category is
                    // 1; categories 0 and 8 give the text viewer, 16 the zip viewer, 2 audio and 4
                    // video; any other category leaves fragment null, which shows the no-preview
                    // text.
                    PreviewFragment fragment = null;
                    final Bundle arguments = new Bundle();
                    // The fragment receives the same file index under the same key as this
                    // activity's extras.
                    arguments.putInt(FileSystemScanner.Companion.getFileIndexName(), fileId);

                    if (file.getFileType().category == 1) {
                        fragment = new ImagePreviewFragment();
                    }
                    else if (Intrinsics.areEqual(file.getFileType(), FileType.EPUB)) {
                        fragment = new EpubPreviewFragment();
                    }
                    else if (file.getFileType().category == 0 || file.getFileType().category == 8) {
                        fragment = new TextPreviewFragment();
                    }
                    else if (file.getFileType().category == 16) {
                        fragment = new ZipPreviewFragment();
                    }
                    else if (file.getFileType().category == 2) {
                        fragment = new AudioPreviewFragment();
                    }
                    else if (file.getFileType().category == 4) {
                        fragment = new VideoPreviewFragment();
                    }

                    if (fragment != null) {
                        fragment.setArguments(arguments);
                        // replace swaps out whatever fragment the preview frame holds, so a
                        // recreated activity does not stack a second preview.
                        final FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.previewFrame, fragment);
                        fragmentTransaction.commit();
                        // Rebuilding the menu lets onCreateOptionsMenu and onPrepareOptionsMenu
                        // see the newly set currentFile.
                        this.supportInvalidateOptionsMenu();
                    }
                    else {
                        this.getNoPreviewText().setVisibility(View.VISIBLE);
                    }
                }
                else {
                    this.getNoPreviewText().setVisibility(View.VISIBLE);
                }
            }

            // The interstitial is requested for every valid volume, even when nothing can be
            // previewed, and is shown as soon as onReady reports it loaded.
            getAdManager().loadInterstitial((Activity) this, new AdCallback() {
                @Override
                public void onClosed() {
                }

                @Override
                public void onShown() {
                }

                @Override
                public void onReady() {
                    // Showing passes no callback, so nothing reacts when the ad closes.
                    PreviewActivity.getDelegate(PreviewActivity.this).showInterstitialIfReady((Activity) PreviewActivity.this, (AdCallback)null);
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (bundle != null) {
            bundle.putParcelable(ScanActivity.ScanIntents.getEXTRA_VOLUME(), (Parcelable)this.getVolume());
        }

        if (bundle != null) {
            // The stored value is the file's getFlags(), the same field PreviewIntentFactory sends
            // as the file index, so a recreated activity resolves the same file; with no current
            // file -1 is stored.
            bundle.putInt(FileSystemScanner.Companion.getFileIndexName(), (int)((null == this.currentFile) ? -1 : this.currentFile.getFlags()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.preview_activity, menu);
        if (null != menu) {
            // Only the real share item carries a share intent, and it is built only when a current
            // file exists and the item's provider is a ShareActionProvider.
            final MenuItem item = menu.findItem(R.id.menu_item_share_data);
            if (null != item) {

                final FileObject file = this.currentFile;
                if (null != file) {

                    // The file goes out as a content URI from FileObjectContentProvider, typed
                    // with the file's own MIME type.
                    final Uri uri = FileObjectContentProvider.Companion.buildUri(file);
                    final ActionProvider actionProvider = MenuItemCompat.getActionProvider(item);
                    final Intent putExtra = new Intent("android.intent.action.SEND");

                    if (actionProvider instanceof ShareActionProvider) {
                        final ShareActionProvider shareActionProvider = (ShareActionProvider) actionProvider;
                        // ShareActionProvider keeps its share-target history in this named file.
                        shareActionProvider.setShareHistoryFileName("share_history.xml");
                        // The flag grants the receiving app read access to the content URI, so it
                        // can open the file through FileObjectContentProvider.
                        shareActionProvider.setShareIntent(putExtra.setType(file.getMimeType()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).putExtra("android.intent.extra.STREAM", (Parcelable)uri));
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final FileObject file = this.currentFile;
        Integer obj;

        FileType fileType;
        if (file != null && (fileType = file.getFileType()) != null) {
            obj = fileType.category;
        }
        else {
            obj = null;
        }

        final Integer n = obj;

        // Exactly one share item ends up visible. For example, a category 1 file without premium
        // shows the real share item; a category 2 file without premium shows the placeholder item,
        // whose tap opens the unlock prompt; with premium the real item shows for any file, and
        // with no current file only premium decides.
        final boolean canSharePicture = Intrinsics.areEqual(n, Integer.valueOf(1)) || Preferences.instance.isPremium();
        final boolean canShareFile = !canSharePicture;

        if (menu != null) {
            final MenuItem item = menu.findItem(R.id.menu_item_share_data);
            if (null != item) {
                item.setVisible(canSharePicture);
            }
        }
        if (menu != null) {
            final MenuItem item = menu.findItem(R.id.menu_item_share_fake);
            if (null != item) {
                item.setVisible(canShareFile);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // A null item leaves id 0, which falls through to super.
        int n = 0;
        if (menuItem != null) {
            n = menuItem.getItemId();
        }
        final int itemId = n;

        if (Intrinsics.areEqual(Integer.valueOf(itemId), Integer.valueOf(R.id.menu_item_save))) {
            this.saveFile();
        }
        else if (Intrinsics.areEqual(Integer.valueOf(itemId), Integer.valueOf(R.id.menu_item_share_fake))) {
            this.showUnlockPrompt();
        }
        else if (Intrinsics.areEqual(Integer.valueOf(itemId), Integer.valueOf(R.id.menu_item_upload_gdrive))) {
            this.uploadToGoogleDrive();
        }
        else if (Intrinsics.areEqual(Integer.valueOf(itemId), Integer.valueOf(R.id.menu_item_upload_dropbox))) {
            this.uploadToDropbox();
        }
        else {
            return super.onOptionsItemSelected(menuItem);
        }

        // Handled items consume the event.
        return true;
    }

    /**
     * The prompt's image flag is true only for category 1 files; once the prompt lets it proceed,
     * the file is sent alone to startUpload. With no current file nothing happens.
     */
    public final void uploadToGoogleDrive() {
        boolean z = true;
        final FileObject file = this.currentFile;
        if (file != null) {
            // Runs once the purchase prompt lets the upload go ahead.
            final class UploadToDriveAction extends Lambda<Unit> implements Function0<Unit> {
                @Override
                public Unit invoke() {
                    upload();
                    return Unit.INSTANCE;
                }

                public final void upload() {
                    PreviewActivity.this.startUpload(kotlin.collections.ArraysKt.asList(new FileObject[]{file}));
                }

                UploadToDriveAction() {
                    super(0);
                }
            }
            this.showUnlockPrompt(file.getFileType().category != 1 ? false : z, new UploadToDriveAction());
        }
    }

    /**
     * Same as the Drive path, except the allowed action goes through restoreFiles and
     * startFolderUpload.
     */
    public final void uploadToDropbox() {
        boolean z = true;
        final FileObject file = this.currentFile;
        if (file != null) {
            // Runs once the purchase prompt lets the upload go ahead.
            final class UploadToDropboxAction extends Lambda<Unit> implements Function0<Unit> {
                @Override
                public Unit invoke() {
                    upload();
                    return Unit.INSTANCE;
                }

                public final void upload() {
                    PreviewActivity.this.restoreFiles(kotlin.collections.ArraysKt.asList(new FileObject[]{file}));
                }

                UploadToDropboxAction() {
                    super(0);
                }
            }
            this.showUnlockPrompt(file.getFileType().category != 1 ? false : z, new UploadToDropboxAction());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation follows the same guarded back path.
        this.onBackPressed();
        return true;
    }

    /**
     * Unlike the upload paths, this builds the RestoreAction even without a current file;
     * DestinationHandler later skips the copy in that case.
     */
    public final void saveFile() {
        final FileObject file = this.currentFile;
        Integer obj;

        FileType fileType;
        if (file != null && (fileType = file.getFileType()) != null) {
            obj = fileType.category;
        }
        else {
            obj = null;
        }

        final Integer n = obj;

        // The prompt's image flag is true only for category 1; a null category compares unequal.
        final boolean b = Intrinsics.areEqual(n, Integer.valueOf(1));

        final RestoreAction restoreAction = new RestoreAction(this);

        this.showUnlockPrompt(b, restoreAction);
    }

    /**
     * Called by CopyFileTask from a worker thread, so the toast is posted to the UI thread.
     */
    public final void showRestoreResult(final boolean success, final File dir) {
        Intrinsics.checkParameterIsNotNull(dir, "dir");
        final String absolutePath = dir.getAbsolutePath();
        if (absolutePath == null) {
            Intrinsics.throwNpe();
        }
        final String path = absolutePath;

        this.runOnUiThread((Runnable)new Runnable() {
            @Override
            public final void run() {
                // Opens the restore folder when the toast is clicked.
                final class OpenFolderAction extends Lambda<Unit> implements Function0<Unit> {
                    @Override
                    public Unit invoke() {
                        open();
                        return Unit.INSTANCE;
                    }

                    public final void open() {
                        final FSListActivity.IntentFactory factory = FSListActivity.factory;
                        PreviewActivity.this.startActivity(factory.createIntent(path));
                    }

                    OpenFolderAction() {
                        super(0);
                    }
                }

                // The click action opens the folder in FSListActivity after success and after
                // failure alike.
                final Function0<Unit> action = new OpenFolderAction();

                final PreviewActivity previewActivity = PreviewActivity.this;
                int toastTextRestoreError;
                if (success) {
                    toastTextRestoreError = R.string.toast_text_restore_success;
                }
                else {
                    toastTextRestoreError = R.string.toast_text_restore_error;
                }

                final int n = toastTextRestoreError;

                ClickableToast.Companion.make((Context) previewActivity, n, 1, action).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        this.allowBack = false;
        // While the restore wizard is not cancelled, the back press is swallowed.
        if (!this.canLeave()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onEvent(final String s, final Object[] array) throws RemoteException {
        Intrinsics.checkParameterIsNotNull(s, "event");
        super.onEvent(s, array);

        // On this event the menu is rebuilt so onPrepareOptionsMenu reevaluates the share items.
        if (Intrinsics.areEqual((Object)s, (Object)"ADS_RE_ENABLE_EVENT")) {
            this.invalidateOptionsMenu();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each getter passes its property's fixed index in propertyDelegates to its delegate.
     */
    private final TextView getNoPreviewText() {
        return this.noPreviewTextView$delegate.getValue(this, PreviewActivity.propertyDelegates[1]);
    }

    private final SmartUpdateFrame getMainFrame() {
        return this.mainFrameView$delegate.getValue(this, PreviewActivity.propertyDelegates[2]);
    }

    /**
     * The setters reject null through the Kotlin check before storing into the notNull delegates.
     */
    public void setVolume(final StorageVolume volume) {
        Intrinsics.checkParameterIsNotNull(volume, "<set-?>");
        this.volumeDelegate.setValue(this, PreviewActivity.propertyDelegates[3], volume);
    }

    public void setRestoreProgress(final ProgressPanel progressPanel) {
        Intrinsics.checkParameterIsNotNull(progressPanel, "<set-?>");
        this.restoreProgressDelegate.setValue(this, PreviewActivity.propertyDelegates[4], progressPanel);
    }

    @Override
    public GrowingLayout getProgress() {
        return this.progressView$delegate.getValue(this, PreviewActivity.propertyDelegates[0]);
    }

    @Override
    public StorageVolume getVolume() {
        return this.volumeDelegate.getValue(this, PreviewActivity.propertyDelegates[3]);
    }

    @Override
    public ProgressPanel getRestoreProgress() {
        return this.restoreProgressDelegate.getValue(this, PreviewActivity.propertyDelegates[4]);
    }

    /**
     * Builds launch intents carrying the file index and volume that onCreate reads back.
     */
    public static final class PreviewIntentFactory
    {
        /**
         * The static factory field is created through the public marker constructor, which just
         * calls this one.
         */
        private PreviewIntentFactory() {
        }

        public PreviewIntentFactory(final DefaultConstructorMarker marker) {
            this();
        }

        public final Intent createIntent(final FileObject fileObject, final StorageVolume storageVolume) {
            Intrinsics.checkParameterIsNotNull(fileObject, "file");
            // The file's getFlags() value travels as the file index, read in onCreate with getInt
            // and -1 as default.
            final Intent putExtra = IntentKt.asIntent(PreviewActivity.class, null, 1, null).putExtra(FileSystemScanner.Companion.getFileIndexName(), fileObject.getFlags()).putExtra(ScanActivity.ScanIntents.getEXTRA_VOLUME(), (Parcelable)storageVolume);
            // Fails only if putExtra returned null; the string is just the message label.
            Intrinsics.checkExpressionValueIsNotNull(putExtra, "PreviewActivity::class.j\u2026ity.EXTRA_VOLUME, volume)");
            return putExtra;
        }
    }
}
