/*
 * Appends a small superscript count after a label inside a SpannableStringBuilder, and exposes the
 * result as a Spanned by handing every read to that builder. The constructor adds a separating
 * space and places zero-width inclusive spans at its end. setNumber later swaps the trailing
 * digits and picks a colored bold style for positive counts and a transparent one otherwise. Every
 * offset assumes the builder starts with exactly the label text.
 */
package fennevio.apps.undelete.ui.base;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TextAppearanceSpan;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class SuperscriptNumberText implements Spanned {

    @Override
    public final char charAt(int index) {
        return charAtIndex(index);
    }

    @Override
    public final int length() {
        return getLength();
    }

    private final int color;
    private final Context context;
    private final SpannableStringBuilder spannable;
    private final SuperscriptSpan superscriptSpan;
    private final CharSequence text;
    private final TextAppearanceSpan highlightSpan;
    private final TextAppearanceSpan dimSpan;
    private final RelativeSizeSpan sizeSpan;

   public SuperscriptNumberText(Context context, CharSequence srcString, int color, SpannableStringBuilder spannable) {
       this.context = context;
      this.text = srcString;
       this.color = color;
       this.spannable = spannable;

       superscriptSpan = new SuperscriptSpan();
       // Style 1 is bold, and size -1 leaves the text size unchanged. The given color serves as
       // both the text color and the link color.
       highlightSpan = new TextAppearanceSpan(null, 1, -1, ColorStateList.valueOf(color), ColorStateList.valueOf(color));
       // Color 0 is fully transparent in ARGB, so a zero or negative count keeps its space but
       // cannot be seen.
       dimSpan = new TextAppearanceSpan(null, 1, -1, ColorStateList.valueOf(0), ColorStateList.valueOf(0));
       sizeSpan = new RelativeSizeSpan(0.7F);

      spannable.append(" ");
      // A zero-width INCLUSIVE_INCLUSIVE span at the end grows over text appended there, so these
      // spans cover the digits setNumber appends later. The superscript and size spans are set
      // only here, while setNumber swaps the dim and highlight spans.
      spannable.setSpan(superscriptSpan, text.length() + 1, text.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      spannable.setSpan(dimSpan, text.length() + 1, text.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      spannable.setSpan(sizeSpan, text.length() + 1, text.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

      setNumber(0);
   }

   // Bit 8 of mask marks an omitted spannable, which is then built from srcString
   public SuperscriptNumberText(Context context, CharSequence srcString, int color, SpannableStringBuilder spannable, int mask, DefaultConstructorMarker marker) {
       // When the flag is set, the builder starts as a copy of srcString, which meets the rule
       // that it begin with the label.
       this(context, srcString, color, (mask & 8) != 0 ? new SpannableStringBuilder(srcString) : spannable);
   }

   public void setNumber(int num) {
       // Removes the previous digits. For example, label "Files" gives "Files " with spans at 6,
       // and setNumber(12) yields "Files 12" with spans over 6..8. A later setNumber(3) first
       // deletes 6..8 and then appends "3".
       spannable.delete(text.length() + 1, spannable.length());
      if(num > 0) {
          spannable.removeSpan(dimSpan);
          spannable.setSpan(highlightSpan, text.length() + 1, text.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      } else {
          spannable.removeSpan(highlightSpan);
          spannable.setSpan(dimSpan, text.length() + 1, text.length() + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
      }
      spannable.append(String.valueOf(num));
   }

    public int getLength() {
        return spannable.length();
    }

    public char charAtIndex(int index) {
        return spannable.charAt(index);
    }

    @Override
    public int getSpanEnd(Object span) {
        return spannable.getSpanEnd(span);
    }

    @Override
    public int getSpanFlags(Object span) {
        return spannable.getSpanFlags(span);
    }

    @Override
    public int getSpanStart(Object span) {
        return spannable.getSpanStart(span);
    }

    @Override
    public <T> T[] getSpans(int start, int end, Class<T> type) {
        return spannable.getSpans(start, end, type);
    }

    @Override
    public int nextSpanTransition(int start, int limit, Class type) {
        return spannable.nextSpanTransition(start, limit, type);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        CharSequence charSequence = spannable.subSequence(start, end);
        return charSequence;
    }

    @Override
    public String toString() {
        return spannable.toString();
    }
}
