/*
 * Frame layout that opens the preview screen for its file when it is tapped. Each constructor
 * installs the same click listener. The listener reads item and volume at click time, so values
 * set after construction still take effect. A tap starts PreviewActivity only when both values are
 * set; otherwise it does nothing.
 */
package fennevio.apps.undelete.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import fennevio.apps.undelete.storage.FileObject;
import fennevio.apps.undelete.storage.StorageVolume;
import fennevio.apps.undelete.ui.PreviewActivity;

public final class ThumbnailView extends FrameLayout {

    private StorageVolume volume;

    private FileObject item;

    public final StorageVolume getVolume ( ) {
        return this.volume;
    }

    public final void setVolume ( StorageVolume value ) {
        this.volume = value;
    }

    public final FileObject getItem ( ) {
        return this.item;
    }

    public final void setItem ( FileObject value ) {
        this.item = value;
    }

    public ThumbnailView ( Context context ) {
        super( context );
        this.initClickListener();
    }

    public ThumbnailView ( Context context, AttributeSet attrs ) {
        super( context, attrs );
        this.initClickListener();
    }

    public ThumbnailView ( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
        this.initClickListener();
    }

    public ThumbnailView ( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes ) {
        super( context, attrs, defStyleAttr, defStyleRes );
        this.initClickListener();
    }

    private final void initClickListener ( ) {
        this.setOnClickListener( new View.OnClickListener() {
            @Override
            public final void onClick ( View view ) {
                if ( ( getItem() != null ) && ( getVolume() != null ) ) {
                    // The intent comes from PreviewActivity's factory and is started from this
                    // view's own context.
                    getContext().startActivity( PreviewActivity.factory.createIntent( getItem(), getVolume() ) );
                }
            }
        } );
    }
}
