/*
 * Base holder for expandable list rows that can test whether a touch point falls on one of the
 * row's child views. isPointInside builds v's bounds from its own position plus its translation.
 * It then adds the left and top offsets of each ancestor up to the item view, giving bounds in
 * item-view coordinates.
 */
package fennevio.apps.undelete.ui.base;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewParent;

import kotlin.jvm.internal.Intrinsics;

public abstract class HitTestViewHolder extends com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder {

    // Checks whether the point, in item view coordinates, lies within the bounds of v.
    public final boolean isPointInside ( View v, int x, int y ) {
        Intrinsics.checkParameterIsNotNull( v, "v" );
        // Adds half a pixel to both edges, and only v's own translation is counted. Example: v
        // spans 10 to 50 inside a parent at left 20 under the item view, giving 30.5 to 70.5, so x
        // = 30 misses and x = 31 hits.
        float left = 0.5F + ViewCompat.getTranslationX( v );
        float top = 0.5F + ViewCompat.getTranslationY( v );
        left += (float) v.getLeft();
        top += (float) v.getTop();
        float right = 0.5F + ViewCompat.getTranslationX( v );
        float bottom = 0.5F + ViewCompat.getTranslationY( v );
        right += (float) v.getRight();
        bottom += (float) v.getBottom();

        // Stops at the item view or at the top of the hierarchy; if v is not under the item view,
        // every ancestor's offset is added.
        for ( ViewParent parent = v.getParent(); !Intrinsics.areEqual( parent, this.itemView ) && ( parent != null ); parent = parent.getParent() ) {
            // Parents that are not Views have no position and are skipped.
            if ( parent instanceof View ) {
                left += (float) ( (View) parent ).getLeft();
                top += (float) ( (View) parent ).getTop();
                right += (float) ( (View) parent ).getLeft();
                bottom += (float) ( (View) parent ).getTop();
            }
        }

        return ( (float) x >= left ) && ( (float) x <= right ) && ( (float) y >= top ) && ( (float) y <= bottom );
    }

    public HitTestViewHolder ( View view ) {
        super( view );
        Intrinsics.checkParameterIsNotNull( view, "view" );
    }
}
