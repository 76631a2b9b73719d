// Stand-in for androidx ViewPager (not the real library): the adapter that makes a
// ViewPager's pages.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

/**
 * This stub lacks notifyDataSetChanged and the library's other update hooks.
 */
public abstract class PagerAdapter {

    public abstract int getCount();

    public abstract boolean isViewFromObject(View view, Object object);

    /** Adds the page for position to container and returns the object that stands for it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Removes the page for position, given by instantiateItem, from container. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);
}
