/*
 * Shows an image file scaled to the screen. showFile gives loadFile a loader that decodes a
 * thumbnail sized to the display. It also passes an onComplete step that puts the resulting Bitmap
 * into the bound ImageView.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.graphics.Bitmap;
import android.widget.ImageView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.util.Utils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.ReadOnlyProperty;
import kotlin.reflect.KProperty;

import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.app.ViewBindingsKt;

@ActivityLayout(layout = "R.layout.preview_fragment_image")
public final class ImagePreviewFragment extends PreviewFragment {

    /**
     * Single property handle used by getImageView to read the bound ImageView.
     */
    private static final KProperty[] delegatedProperties = {
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ImagePreviewFragment.class), "imageView",
                    "getImageView()Landroid/widget/ImageView;"))};

    private final ReadOnlyProperty<ImagePreviewFragment, ImageView> imageView = ViewBindingsKt.bindView$default(this, null, 1, null);

    @Override
    protected void showFile(FileObject file) {
        loadFile(file, new Function1<PreviewLoader<Bitmap>, Unit>() {
            @Override
            public Unit invoke(PreviewLoader<Bitmap> receiver) {
                receiver.setLoaded(true);
                receiver.setLoader(new Function1<FileObject, Bitmap>() {
                    @Override
                    public Bitmap invoke(FileObject it) {
                        // The display's width and height are the target bounds passed to
                        // decodeThumbnail.
                        Bitmap bitmap = Utils.decodeThumbnail(it, getWidthPixels(), getHeightPixels());
                        // A null decode becomes a NullPointerException, so the loader fails
                        // instead of returning null.
                        if (bitmap == null) {
                            throw new NullPointerException();
                        }
                        return bitmap;
                    }
                });

                receiver.setOnComplete(new Function1<Bitmap, Unit>() {
                    @Override
                    public Unit invoke(Bitmap bitmap) {
                        // Receives the Bitmap the loader returned and shows it in the bound view.
                        getImageView().setImageBitmap(bitmap);
                        return Unit.INSTANCE;
                    }
                });
                return Unit.INSTANCE;
            }
        });
    }


    private int getHeightPixels() {
        // When resources or display metrics are null, each dimension falls back to 600, giving
        // decodeThumbnail a fixed 600 by 600 target.
        return (getResources() != null && getResources().getDisplayMetrics() != null) ? getResources().getDisplayMetrics().heightPixels : 600;
    }

    private int getWidthPixels() {
        return (getResources() != null && getResources().getDisplayMetrics() != null) ? getResources().getDisplayMetrics().widthPixels : 600;
    }

    private ImageView getImageView() {
        return imageView.getValue(this, delegatedProperties[0]);
    }
}
