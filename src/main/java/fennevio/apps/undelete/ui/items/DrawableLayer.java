/*
 * LayerDrawable that holds the given drawable as its only layer, or has no layers at all when it
 * is null.
 */
package fennevio.apps.undelete.ui.items;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

final class DrawableLayer extends LayerDrawable {
	public DrawableLayer(Drawable drawable) {
		super(drawable != null ? new Drawable[]{drawable} : new Drawable[0]);
	}
}
