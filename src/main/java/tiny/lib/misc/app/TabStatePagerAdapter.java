/*
 * Like TabPagerAdapter, but built on FragmentStatePagerAdapter, and it stores titles as given,
 * null included. A TabHelper, when provided, is registered and receives the pager's scroll and
 * selection events plus the title of each new fragment. getPageTitle falls back to the superclass
 * for a missing or null title.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import tiny.lib.misc.app.tabs.TabHelper;

public class TabStatePagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener, TabHelper.PagerCallback {
	
	private ViewPager viewPager;
    private TabHelper tabHost;	
	private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<CharSequence> titles = new ArrayList<>();
    private ViewPager.OnPageChangeListener pageChangeListener;
    private Context context;

	public TabStatePagerAdapter(FragmentManager fm, Context context, ViewPager pager, TabHelper host) {
		super(fm);
		this.viewPager = pager;
        this.tabHost = host;
        this.context = context;
        // The pager's change listener is attached only when a host is given.
        if (tabHost != null) {
          tabHost.register(this);
          pager.addOnPageChangeListener(this);
        }
	}
	
    public Fragment addFragment(Fragment fragment) {
    	// Adds the fragment with a null title, so its tab title is not set and getPageTitle falls
    	// back to the superclass.
    	return addFragmentWithTitle(fragment, null);
    }

    public Fragment addFragmentWithTitle(Fragment fragment, CharSequence title) {
        fragments.add(fragment);
        // The title is written to the new fragment's tab.
        if (tabHost != null && title != null) tabHost.setTitle(fragments.size() - 1, title);
        // The title is stored even when null, to keep titles and fragments at the same positions.
        titles.add(title);
        notifyDataSetChanged();
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence result = null;
        // The range check makes an unknown position fall back instead of throwing.
        if (position >= 0 && position < titles.size()) {
            result = titles.get(position);
        }
        // The PagerAdapter base returns null for a page title.
        return (result == null ? super.getPageTitle(position) : result);
    }

	@Override
	public int getCount() {
		return fragments.size();
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	  if (tabHost != null) tabHost.onPageScrolled(position, positionOffset, positionOffsetPixels);
	  if (pageChangeListener != null) pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
	  if (tabHost != null) tabHost.onPageSelected(position);
	  if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	  if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
	}

}
