/*
 * Pager adapter over a list of ready-made views. instantiateItem attaches the stored view to the
 * pager and returns the view itself as the page key, so isViewFromObject compares by identity.
 * destroyItem only detaches the view; the list keeps it for the next time that page is shown.
 */
package com.zalbezo.gp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The gift dialog's pages, in the order they were added; each page view is its own page object.
 */
public class GiftPagerAdapter extends PagerAdapter {
	private List<View> pages = new ArrayList<View>();

	/**
	 * The activity is not kept.
	 */
	public GiftPagerAdapter(Activity activity) {
		super();
	}

	/**
	 * A page added after the adapter is set on a pager appears only after notifyDataSetChanged.
	 */
	public void addPage(View page) {
		pages.add(page);
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
