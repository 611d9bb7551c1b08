package tiny.lib.misc.app.tabs;

import android.util.SparseArray;

/**
 * Keeps the tab titles and the selected and scrolled tab position of the pager registered with
 * it.
 */
public class TabHelper {

    /** A pager whose page events a TabHelper follows. */
    public interface PagerCallback {
        int getCount();

        CharSequence getPageTitle(int position);
    }

    private PagerCallback pager;
    private final SparseArray<CharSequence> titles = new SparseArray<>();
    private int selected;
    private float scrollPosition;

    public void register(PagerCallback callback) {
        pager = callback;
    }

    public PagerCallback getPager() {
        return pager;
    }

    public void setTitle(int index, CharSequence title) {
        titles.put(index, title);
    }

    /** The title set for the tab, else the pager's page title, else null. */
    public CharSequence getTitle(int index) {
        CharSequence title = titles.get(index);
        // A title set here wins. With no pager, or an index at or past its count, the result is
        // null without asking the pager.
        return title != null || pager == null || index >= pager.getCount() ? title : pager.getPageTitle(index);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Example: position 2 with offset 0.25 gives 2.25, a quarter of the way to page 3.
        scrollPosition = position + positionOffset;
    }

    public void onPageSelected(int position) {
        selected = position;
        // Snaps to the whole page, so a fraction left from scrolling does not linger.
        scrollPosition = position;
    }

    public int getSelected() {
        return selected;
    }

    /** The position the pager is scrolled to, as page index plus the fraction of the next page. */
    public float getScrollPosition() {
        return scrollPosition;
    }
}
