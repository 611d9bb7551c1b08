/*
 * Pager adapter that keeps every added fragment in memory, along with a parallel list of titles.
 * When a TabHelper is given, the adapter registers with it and forwards the pager's scroll and
 * selection events to it. Each added fragment also sets the title of the tab at its position.
 * Every add calls notifyDataSetChanged so the pager picks up the new page.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import tiny.lib.misc.app.tabs.TabHelper;

public class TabPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, TabHelper.PagerCallback {
	
	private ViewPager viewPager;
    private TabHelper tabHost;	
	private final ArrayList<Fragment> fragments = new ArrayList<>();
    private final ArrayList<CharSequence> titles = new ArrayList<>();
    private ViewPager.OnPageChangeListener pageChangeListener;
    private Context context;

	public TabPagerAdapter(FragmentManager fm, Context context, ViewPager pager, TabHelper host) {
		super(fm);
		this.viewPager = pager;
        this.tabHost = host;
        this.context = context;
        // The pager's change listener is attached only when a host is given; without one, page
        // events never reach this adapter.
        if (tabHost != null) {
          tabHost.register(this);
          pager.addOnPageChangeListener(this);
        }
	}
	
	public TabPagerAdapter(FragmentActivity context, ViewPager pager, TabHelper host) {
		this(context.getSupportFragmentManager(), context, pager, host);
	}
	
    public Fragment addFragment(Fragment fragment, CharSequence title) {
    	fragments.add(fragment);
        // A null title is stored as an empty string to keep both lists the same length, but no tab
        // title is set for it; the third fragment added sets the title of tab 2.
        titles.add((title != null ? title : ""));
        // The title is set on the tab at the new fragment's position.
        if (tabHost != null && title != null) tabHost.setTitle(fragments.size() - 1, title);
    	notifyDataSetChanged();
    	return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles and fragments grow together, so a position valid for getItem is also valid here.
        return titles.get(position);
    }

    public Fragment addFragmentByClass(Class<? extends Fragment> fragmentClass, Bundle args, CharSequence title) {
        // Creates the fragment from its class name with args attached, then adds it like any other
        // fragment.
        return addFragment(Fragment.instantiate(context, fragmentClass.getName(), args), title);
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
		// Scroll-state changes go only to pageChangeListener, never to the tab host.
		if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
	}

}
