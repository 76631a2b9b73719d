// Stand-in for androidx ViewPager (not the real library): a small ViewGroup that shows only
// the adapter's page for the current item, sized to fill the pager. On setAdapter and
// setCurrentItem it destroys the page shown and instantiates the current one into itself.
// There is no swiping.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ViewPager extends ViewGroup {
    private PagerAdapter adapter;
    private int currentItem;
    private Object shownPage;
    private int shownPosition;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A new adapter starts at item 0. */
    public void setAdapter(PagerAdapter adapter) {
        hidePage();
        this.adapter = adapter;
        currentItem = 0;
        showPage();
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    /** Items outside the adapter's range are clamped to it. */
    public void setCurrentItem(int item) {
        hidePage();
        // With no adapter, or an empty one, the item is kept unclamped here, while androidx
        // ViewPager leaves its current item unchanged in that case.
        currentItem = item;
        if (adapter != null && adapter.getCount() > 0) {
            currentItem = Math.max(0, Math.min(item, adapter.getCount() - 1));
        }
        showPage();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /**
     * Only the current page is instantiated here, while androidx ViewPager also keeps neighbouring
     * pages, one on each side by default.
     */
    private void showPage() {
        if (adapter != null && currentItem >= 0 && currentItem < adapter.getCount()) {
            shownPage = adapter.instantiateItem(this, currentItem);
            shownPosition = currentItem;
        }
    }

    private void hidePage() {
        if (shownPage != null) {
            adapter.destroyItem(this, shownPosition, shownPage);
            shownPage = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int width = MeasureSpec.makeMeasureSpec(
                Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(
                Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(width, height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + child.getMeasuredWidth(),
                    getPaddingTop() + child.getMeasuredHeight());
        }
    }
}
