/*
 * Previews an EPUB file as swipeable pages. showFile builds a new pager adapter and hands loadFile
 * two callbacks. The loader opens the file, parses it with epublib, and adds an optional cover
 * fragment and then one page fragment per spine entry after the first. onComplete then attaches
 * the filled adapter to the ViewPager. Page fragments share the parsed Book, and each renders its
 * own spine resource into a WebView from a background task. The adapter must be set before the
 * loader runs, and each child fragment needs its Book or Bitmap set before its view is created.
 */
package fennevio.apps.undelete.ui.fragments.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import fennevio.apps.undelete.R;
import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.io.FileDescriptorStream;
import fennevio.apps.undelete.util.Utils;

import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.concurrent.Future;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.properties.Delegates;
import kotlin.properties.ReadOnlyProperty;
import kotlin.properties.ReadWriteProperty;
import kotlin.reflect.KProperty;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubReader;

import tiny.lib.kt.extensions.LogKt;
import tiny.lib.kt.extensions.TaskKt;
import tiny.lib.kt.extensions.WeakContextTask;
import tiny.lib.log.TinyLog;
import tiny.lib.misc.annotation.ActivityLayout;
import tiny.lib.misc.app.ExKtFragment;
import tiny.lib.misc.app.TabStatePagerAdapter;
import tiny.lib.misc.app.ViewBindingsKt;

@ActivityLayout(layout = "R.layout.preview_fragment_epub")
public final class EpubPreviewFragment extends PreviewFragment {

    /**
     * Property handles passed to the delegates by the getters below: index 0 names the bound
     * viewPager and index 1 the adapter, so getViewPager, getAdapter and setAdapter depend on this
     * order.
     */
    private static final KProperty[] delegatedProperties = {
            (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(EpubPreviewFragment.class), "viewPager",
                    "getViewPager()Landroid/support/v4/view/ViewPager;")),
            (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(EpubPreviewFragment.class), "adapter",
                    "getAdapter()Ltiny/lib/misc/app/TabStatePagerAdapter;"))};

    private final ReadOnlyProperty<EpubPreviewFragment, ViewPager> viewPager = ViewBindingsKt.bindView$default(this, null, 1, null);

    /**
     * Delegates.notNull throws IllegalStateException if read before a value is set, so getAdapter
     * works only after showFile has assigned it.
     */
    private final ReadWriteProperty<Object, TabStatePagerAdapter> adapter = Delegates.INSTANCE.notNull();

    // Rethrows checked exceptions from callbacks that cannot declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    protected void showFile(final FileObject file) {
        // Each call replaces the adapter, so pages go into a new empty adapter; the pager keeps
        // whatever adapter it had until onComplete swaps this one in.
        setAdapter(new TabStatePagerAdapter(getChildFragmentManager(), getActivity(), getViewPager(), null));
        loadFile(file, new Function1<PreviewLoader<Unit>, Unit>() {
            @Override
            public Unit invoke(final PreviewLoader<Unit> receiver) {
                receiver.setLoaded(false);
                receiver.setLoader(new Function1<FileObject, Unit>() {
                    @Override
                    public Unit invoke(FileObject file) {
                        try {
                            EpubReader epubReader = new EpubReader();
                            // The descriptor is closed when this block ends, after the cover and
                            // page fragments have been created; FileDescriptorStream gets the file
                            // size along with the raw descriptor.
                            try (ParcelFileDescriptor descriptor = file.openFd()) {
                                final Book b = epubReader.readEpub(new FileDescriptorStream(descriptor.getFileDescriptor(), file.getSize()));

                                try {
                                    // The cover stream is requested twice: readImageBounds reads
                                    // the first to choose decode options for a screen-sized
                                    // target, and decodeStream decodes the second with those
                                    // options.
                                    BitmapFactory.Options options = Utils.readImageBounds(b.getCoverImage().getInputStream(), getWidthPixels(), getHeightPixels());
                                    final Bitmap image = Utils.decodeStream(b.getCoverImage().getInputStream(), options);
                                    // A null decode just means no cover page, so the first text
                                    // page becomes the pager's first item.
                                    if (image != null) {
                                        EpubCoverFragment coverFragment = new EpubCoverFragment();
                                        coverFragment.setImage(image);
                                        getAdapter().addFragment(coverFragment);
                                    }
                                } catch (Exception e) {
                                    // Any cover failure, including a book with no cover image, is
                                    // only logged, so the text pages below are still added.
                                    LogKt.logInfoFor(receiver, "Error", e);
                                }

                                // Spine item 0 is skipped, pages are numbered from 1
                                for (int i = 0, total = b.getSpine().size() - 1; i < total; ++i) {
                                    if (TinyLog.debugEnabled) {
                                        LogKt.logInfoFor(receiver, "Adding page " + (i + 1), null);
                                    }
                                    EpubPageFragment epubPageFragment = new EpubPageFragment();
                                    // Every page fragment holds the same Book instance and reads
                                    // only its own spine index when its view is created.
                                    epubPageFragment.setBook(b);
                                    epubPageFragment.setPageNumber(i + 1);
                                    getAdapter().addFragment(epubPageFragment);
                                }
                            }

                            return Unit.INSTANCE;
                        } catch (Throwable e) {
                            // sneakyThrow always throws, so checked exceptions from openFd or
                            // readEpub leave invoke, which cannot declare them; the throw keyword
                            // only satisfies Java's return rules.
                            throw sneakyThrow(e);
                        }
                    }
                });

                receiver.setOnComplete(new Function1<Unit, Unit>() {
                    @Override
                    public Unit invoke(Unit unit) {
                        // Runs after the loader, so the pager receives the adapter with all pages
                        // already added.
                        getViewPager().setAdapter(getAdapter());
                        return Unit.INSTANCE;
                    }
                });

                return Unit.INSTANCE;
            }
        });
    }

    private int getHeightPixels() {
        // Falls back to 600 pixels when resources or display metrics are null, so the cover decode
        // still gets a target height.
        return (getResources() != null && getResources().getDisplayMetrics() != null) ? getResources().getDisplayMetrics().heightPixels : 600;
    }

    private int getWidthPixels() {
        return (getResources() != null && getResources().getDisplayMetrics() != null) ? getResources().getDisplayMetrics().widthPixels : 600;
    }

    private void setAdapter(TabStatePagerAdapter value) {
        adapter.setValue(this, delegatedProperties[1], value);
    }

    private ViewPager getViewPager() {
        return viewPager.getValue(this, delegatedProperties[0]);
    }

    private TabStatePagerAdapter getAdapter() {
        return adapter.getValue(this, delegatedProperties[1]);
    }

    @ActivityLayout(layout = "R.layout.preview_fragment_epub_page")
    public static final class EpubPageFragment extends ExKtFragment {

        /**
         * Index 0 is the bound WebView and index 1 the Book, matching getPageView, getBook and
         * setBook.
         */
        private static final KProperty[] delegatedProperties = {
                (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(EpubPageFragment.class), "pageView",
                        "getPageView()Landroid/webkit/WebView;")),
                (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(EpubPageFragment.class), "book",
                        "getBook()Lnl/siegmann/epublib/domain/Book;"))};

        /**
         * Spine index to render; showFile sets values from 1 upward, so the default of 0 is not
         * used there.
         */
        private int pageNumber = 0;
        private final ReadOnlyProperty<EpubPageFragment, WebView> pageView = ViewBindingsKt.bindView$default(this, null, 1, null);
        /**
         * Must be set before onViewCreated; otherwise getBook throws from the notNull delegate
         * inside the background task.
         */
        private final ReadWriteProperty<Object, Book> book = Delegates.INSTANCE.notNull();

        public void setPageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
        }

        public int getPageNumber() {
            return pageNumber;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // The spine resource is read and decoded in a background task, and runWithContext on
            // the WeakContextTask receiver gets back to the fragment for the WebView call.
            TaskKt.runAsync$default(this, null, new Function1<WeakContextTask<EpubPageFragment>, Future<?>>() {
                @Override
                public Future<?> invoke(WeakContextTask<EpubPageFragment> receiver) {
                    try {
                        Resource resource = getBook().getSpine().getResource(getPageNumber());
                        final String encoding = resource.getInputEncoding();
                        // The resource's declared input encoding selects the charset; a null or
                        // unknown name makes Charset.forName throw, and that exception leaves
                        // through sneakyThrow.
                        String data = new String(resource.getData(), Charset.forName(encoding));

                        // A dummy file name built from the media type's default extension lets
                        // URLConnection guess a MIME type, defaulting to text/html; the guess is
                        // only logged, since the WebView below is always given text/html.
                        String mimeType = URLConnection.guessContentTypeFromName("some." + resource.getMediaType().getDefaultExtension());
                        if (mimeType == null)
                            mimeType = "text/html";

                        final String mimeType2 = mimeType;
                        final String html = data;

                        return receiver.runWithContext(new Function1<EpubPageFragment, Unit>() {
                            @Override
                            public Unit invoke(EpubPageFragment receiver) {
                                if (TinyLog.debugEnabled) {
                                    LogKt.logInfoFor(receiver, "Loading mime " + mimeType2 + ", encoding " + encoding, null);
                                }
                                // With a null base URL the page has no location to resolve
                                // relative links or images against.
                                receiver.getPageView().loadDataWithBaseURL(null, html, "text/html", encoding, null);
                                return Unit.INSTANCE;
                            }
                        });
                    } catch (Throwable e) {
                        throw sneakyThrow(e);
                    }
                }
            }, 1, null);
        }

        private WebView getPageView() {
            return pageView.getValue(this, delegatedProperties[0]);
        }

        public Book getBook() {
            return book.getValue(this, delegatedProperties[1]);
        }

        public void setBook(Book value) {
            book.setValue(this, delegatedProperties[1], value);
        }
    }

    @ActivityLayout(layout = "R.layout.preview_fragment_epub_image")
    public static final class EpubCoverFragment extends ExKtFragment {

        private static final KProperty[] delegatedProperties = {
                (KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(EpubCoverFragment.class), "imageView",
                        "getImageView()Landroid/widget/ImageView;")),
                (KProperty) Reflection.mutableProperty1(new MutablePropertyReference1Impl(Reflection.getOrCreateKotlinClass(EpubCoverFragment.class), "image",
                        "getImage()Landroid/graphics/Bitmap;"))};

        private final ReadOnlyProperty<EpubCoverFragment, ImageView> imageView = ViewBindingsKt.bindView$default(this, null, 1, null);
        /**
         * Must be set before the view is created, because onViewCreated reads it through the
         * notNull delegate.
         */
        private final ReadWriteProperty<Object, Bitmap> image = Delegates.INSTANCE.notNull();

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            getImageView().setImageBitmap(getImage());
        }

        private ImageView getImageView() {
            return imageView.getValue(this, delegatedProperties[0]);
        }

        public Bitmap getImage() {
            return image.getValue(this, delegatedProperties[1]);
        }

        public void setImage(Bitmap value) {
            image.setValue(this, delegatedProperties[1], value);
        }
    }
}
