/*
 * Fluent builders for layout params. Static factories create a frame or linear builder with a
 * width and height, setters change the wrapped params in place and return the concrete builder,
 * and getParams hands back that same object. The type parameter C is the concrete builder type.
 * This lets setMargins, defined once for all margin params, return a type that still offers
 * setWeight or setGravity.
 */
package tiny.lib.misc.layout;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

@SuppressWarnings({"UnusedDeclaration"})
public abstract class LayoutBuilder<C extends LayoutBuilder, T extends ViewGroup.LayoutParams> {

	public static int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
	// Same value as MATCH_PARENT on Android; these fields are public and not final.
	public static int FILL_PARENT = ViewGroup.LayoutParams.FILL_PARENT;
	public static int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

	public static FrameLayoutBuilder frame(int width, int height) {
		return new FrameLayoutBuilder(width, height);
	}

	public static FrameLayoutBuilder frameMatchParent() {
		return new FrameLayoutBuilder(MATCH_PARENT, MATCH_PARENT);
	}

	public static FrameLayoutBuilder frameFillParent() {
		return new FrameLayoutBuilder(FILL_PARENT, FILL_PARENT);
	}

	public static FrameLayoutBuilder frameWrapContent() {
		return new FrameLayoutBuilder(WRAP_CONTENT, WRAP_CONTENT);
	}

	public static LinearLayoutBuilder linear(int width, int height) {
		return new LinearLayoutBuilder(width, height);
	}

	public static LinearLayoutBuilder linearMatchParent() {
		return new LinearLayoutBuilder(MATCH_PARENT, MATCH_PARENT);
	}

	public static LinearLayoutBuilder linearFillParent() {
		return new LinearLayoutBuilder(FILL_PARENT, FILL_PARENT);
	}

	private T params;

	public LayoutBuilder(T params) {
		this.params = params;
	}

	public T getParams() {
		return params;
	}

	public static abstract class MarginLayoutBuilder<C extends LayoutBuilder, T extends ViewGroup.MarginLayoutParams> extends LayoutBuilder<C, T> {

		public MarginLayoutBuilder(ViewGroup.MarginLayoutParams params) {
			// Unchecked cast; each subclass passes params of its own T.
			super((T) params);
		}

		/**
		 * All four margins are overwritten, in pixels.
		 */
		public C setMargins(int left, int top, int right, int bottom) {
			getParams().leftMargin = left;
			getParams().topMargin = top;
			getParams().rightMargin = right;
			getParams().bottomMargin = bottom;
			return (C) this;
		}
	}

	public static class LinearLayoutBuilder extends MarginLayoutBuilder<LinearLayoutBuilder, LinearLayout.LayoutParams> {

		public LinearLayoutBuilder(int width, int height) {
			super(new LinearLayout.LayoutParams(width, height));
		}

		/**
		 * For example, linear(0, WRAP_CONTENT).setWeight(1f).getParams() yields
		 * LinearLayout.LayoutParams with width 0 and weight 1.
		 */
		public LinearLayoutBuilder setWeight(float weight) {
			getParams().weight = weight;
			return this;
		}
	}

	public static class FrameLayoutBuilder extends MarginLayoutBuilder<FrameLayoutBuilder, FrameLayout.LayoutParams> {

		public FrameLayoutBuilder(int width, int height) {
			super(new FrameLayout.LayoutParams(width, height));
		}

		public FrameLayoutBuilder setGravity(int gravity) {
			getParams().gravity = gravity;
			return this;
		}
	}
}
