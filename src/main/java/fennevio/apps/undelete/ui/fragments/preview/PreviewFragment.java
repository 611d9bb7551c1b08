/*
 * Base for file-preview screens. It reads a file index from saved state or arguments, looks the
 * file up in the scanner and hands it to the subclass's showFile. Subclasses call loadFile with a
 * configure block that fills a PreviewLoader; LoadPreviewTask runs the loader's load function, and
 * ApplyLoadedResult or ShowLoadError then update the views. Four bound views, a progress bar, a
 * preview frame, a no-preview text and a details text, are switched between loading, content and
 * error states by showLoading and showError.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.FileType;
import fennevio.apps.undelete.util.FileSystemScanner;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import tiny.lib.kt.extensions.TaskKt;
import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.app.ExKtFragment;
import tiny.lib.misc.app.ViewBindingsKt;

@ActivityLayout(layout = "R.layout.preview_fragment")
public abstract class PreviewFragment extends ExKtFragment {

    /**
     * Each view delegate is read through a getter that passes its KProperty from
     * propertyDelegates, so the array order must stay noPreviewText, textOverflow,
     * previewProgress, previewFrame.
     */
    private final ReadOnlyProperty<PreviewFragment, TextView> noPreviewText = ViewBindingsKt.bindView$default(this, null, 1, null);
    private final ReadOnlyProperty<PreviewFragment, TextView> textOverflow = ViewBindingsKt.bindView$default(this, null, 1, null);
    private final ReadOnlyProperty<PreviewFragment, ProgressBar> previewProgress = ViewBindingsKt.bindView$default(this, null, 1, null);
    private final ReadOnlyProperty<PreviewFragment, ViewGroup> previewFrame = ViewBindingsKt.bindView$default(this, null, 1, null);

    protected final void showLoading(final boolean visible) {
        // true shows only the progress bar; false hides the progress bar and no-preview text and
        // shows the frame and details text.
        if (visible) {
            getPreviewProgress().setVisibility(View.VISIBLE);
            getPreviewFrame().setVisibility(View.GONE);
            getNoPreviewText().setVisibility(View.GONE);
            getTextOverflow().setVisibility(View.GONE);
        } else {
            getPreviewProgress().setVisibility(View.GONE);
            getPreviewFrame().setVisibility(View.VISIBLE);
            getNoPreviewText().setVisibility(View.GONE);
            getTextOverflow().setVisibility(View.VISIBLE);
        }
    }

    // Default-argument bridge for showError: bit 0 of mask selects the default message
    protected static void showError$default(PreviewFragment receiver, int resid, int mask, Object object) {
        if (object != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: showError");
        }
        // Example: mask 1 shows R.string.no_preview_failed whatever resid holds, while mask 0
        // passes resid through unchanged.
        receiver.showError((mask & 1) != 0 ? R.string.no_preview_failed : resid);
    }

    protected final void showError(int resid/* = R.string.no_preview_failed as Int */) {
        // Zero only hides the no-preview text and leaves the other views as they are; any other
        // resource id shows that text and hides the progress bar and frame, but leaves the details
        // text untouched.
        if (resid == 0) {
            getNoPreviewText().setVisibility(View.GONE);
        } else {
            getNoPreviewText().setVisibility(View.VISIBLE);
            getNoPreviewText().setText(resid);
            getPreviewProgress().setVisibility(View.GONE);
            getPreviewFrame().setVisibility(View.GONE);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Saved state takes priority over fragment arguments, and -1 marks a missing index in
        // either; getArguments must be non-null whenever the saved state lacks the index.
        int id = bundle != null ? bundle.getInt(FileSystemScanner.Companion.getFileIndexName(), -1) : -1;

        if (id == -1) {
            id = getArguments().getInt(FileSystemScanner.Companion.getFileIndexName(), -1);
        }


        if (id == -1) {
            showError(R.string.no_preview_failed);
            return;
        }

        // An index with no matching file also ends in the failed-preview message, and showFile is
        // not called.
        final FileObject file = FileSystemScanner.Companion.getInst().getFile(id);

        if (file == null) {
            showError(R.string.no_preview_failed);
            return;
        }

        showFile(file);
    }

    protected final <T> void loadFile(final FileObject file, Function1<? super PreviewLoader<T>, Unit> configure) {
        final PreviewLoader<T> loader = new PreviewLoader<>();
        // configure runs synchronously, so the load function, callback and loaded flag are in
        // place before the task is created; without a load function the task fails into the error
        // path.
        configure.invoke(loader);

        // The spinner is shown before the task is handed to runAsync, so the screen is already in
        // the loading state when the task starts.
        showLoading(true);

        final LoadPreviewTask task = new LoadPreviewTask(loader, file);

        TaskKt.runAsync$default(this, null, task, 1, null);
    }

    protected abstract void showFile(FileObject file);

    public final void showFileDetails(FileObject file) {
        getTextOverflow().setVisibility(View.GONE);
        getTextOverflow().setText(null);

        // first records whether any line has been appended yet, so a newline goes before every
        // line except the first.
        final Ref.BooleanRef first = new Ref.BooleanRef();
        first.element = true;

        for (FileType.MediaTag tag : file.getAttributes().keySet()) {
            // The details text becomes visible as soon as the attributes hold any tag, even if
            // none is displayable, in which case it stays empty.
            if (getTextOverflow().getVisibility() != View.VISIBLE) {
                getTextOverflow().setVisibility(View.VISIBLE);
            }

            if (tag.displayable) {
                // Each line is the tag's label resource, a colon and the tag's value; for example,
                // a label Size with value 12 gives "Size: 12".
                getTextOverflow().append((first.element ? "" : "\n") + getString(file.getAttributes().getAttributeInt(tag)) + ": " + file.getAttributes().getAttributeValue(tag));

                first.element = false;
            }
        }
    }

    protected final TextView getNoPreviewText() {
        return noPreviewText.getValue(this, propertyDelegates[0]);
    }

    protected final TextView getTextOverflow() {
        return textOverflow.getValue(this, propertyDelegates[1]);
    }

    protected final ProgressBar getPreviewProgress() {
        return previewProgress.getValue(this, propertyDelegates[2]);
    }

    protected final ViewGroup getPreviewFrame() {
        return previewFrame.getValue(this, propertyDelegates[3]);
    }

    /**
     * KProperty objects for the four view delegates, in the index order the getters above use.
     */
    private static final KProperty[] propertyDelegates = {(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewFragment.class), "noPreviewText", "getNoPreviewText()Landroid/widget/TextView;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewFragment.class), "textOverflow", "getTextOverflow()Landroid/widget/TextView;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewFragment.class), "previewProgress", "getPreviewProgress()Landroid/widget/ProgressBar;")), (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewFragment.class), "previewFrame", "getPreviewFrame()Landroid/view/ViewGroup;"))};

    /**
     * Holds one load's configuration: a load function from FileObject to R, an onComplete callback
     * that receives that R, and a loaded flag that decides whether file details are shown
     * afterwards.
     */
    protected static final class PreviewLoader<R> {
        /**
         * Delegates.notNull makes reading before setLoadFunction throw IllegalStateException.
         */
        private final ReadWriteProperty<Object, Function1<FileObject, R>> loadFunction = Delegates.INSTANCE.notNull();

        public PreviewLoader() {

        }

        public final Function1<R, Unit> getOnComplete() {
            return (Function1<R, Unit>) this.onComplete;
        }

        public final boolean isLoaded() {
            return this.loaded;
        }

        /**
         * Defaults to IgnoreResult so an unset callback drops the result; loaded defaults to
         * false, so details are skipped unless a subclass sets it.
         */
        private Function1<? super R, Unit> onComplete = (Function1) IgnoreResult.INSTANCE;
        private boolean loaded;

        public final Function1<FileObject, R> getLoadFunction() {
            return loadFunction.getValue(this, propertyDelegates[0]);
        }

        public final void setLoadFunction(Function1<? super FileObject, ? extends R> v) {
            loadFunction.setValue(this, propertyDelegates[0], (Function1) v);
        }

        public final void setLoader(Function1<? super FileObject, ? extends R> closure) {
            setLoadFunction(closure);
        }

        public final void setOnComplete(Function1<? super R, Unit> closure) {
            this.onComplete = closure;
        }

        public final void setLoaded(boolean p) {
            this.loaded = p;
        }

        private static final KProperty[] propertyDelegates = {(KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(PreviewLoader.class), "load", "getLoad()Lkotlin/jvm/functions/Function1;"))};
    }
}
