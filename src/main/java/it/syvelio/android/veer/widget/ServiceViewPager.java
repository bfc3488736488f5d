/*
 * A ViewPager that starts and stops each page fragment's tracker as pages change. setPagerAdapter
 * is the supported way to attach an adapter: it remembers the start page, passes it to the
 * adapter, and registers a listener. On each selection, that listener stops the old page's tracker
 * and starts the new one with a screen view. Fragments come through weak references from
 * ReferencingPagerAdapter, so a page whose fragment is gone is skipped.
 */
package it.syvelio.android.veer.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import it.syvelio.android.veer.BaseFragment;

import java.lang.ref.WeakReference;

/**
 * currentPage holds the last position notified, so the fragment left behind can stop tracking when
 * another page arrives.
 */
public class ServiceViewPager extends ViewPager {
    private Integer currentPage;

    public ServiceViewPager(Context context) { super(context); }
    public ServiceViewPager(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    @Deprecated
    public void setAdapter(PagerAdapter adapter) {
        // Plain setAdapter always throws, so every adapter must go through setPagerAdapter.
        throw new UnsupportedOperationException("Please call setAdapter(ServicePagerAdapter adapter, int startPage)");
    }

    /**
     * setCurrentItem runs before the listener is registered, so the start page triggers no
     * notification. With a null startPage, currentPage stays null and the first selection stops no
     * tracker.
     */
    public void setPagerAdapter(final ReferencingPagerAdapter adapter, Integer startPage) {
        super.setAdapter(adapter);
        this.currentPage = startPage;
        if (this.currentPage != null) {
            adapter.setPendingPosition(this.currentPage);
            super.setCurrentItem(this.currentPage);
        }
        this.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Page selected
            @Override
            public void onPageSelected(int position) {
                // Notifies before updating currentPage, so the page being left is passed as the
                // old position.
                ServiceViewPager.this.notifyPageChanged(ServiceViewPager.this.currentPage, position);
                ServiceViewPager.this.currentPage = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Does nothing unless the adapter is a ReferencingPagerAdapter. A missing or cleared
     * reference, or a fragment that is not a BaseFragment, is skipped on either side.
     */
    private void notifyPageChanged(Integer oldPosition, int newPosition) {
        PagerAdapter adapter = this.getAdapter();
        if (adapter instanceof ReferencingPagerAdapter) {
            BaseFragment f;
            if (oldPosition != null) {
                WeakReference<Fragment> oldFragment = ((ReferencingPagerAdapter) adapter).getFragmentRef(oldPosition);
                Fragment oldValue = oldFragment != null ? oldFragment.get() : null;
                if (oldValue instanceof BaseFragment) {
                    f = (BaseFragment) oldValue;
                    f.tracker.stop();
                }
            }

            WeakReference<Fragment> newFragment = ((ReferencingPagerAdapter) adapter).getFragmentRef(newPosition);
            Fragment newValue = newFragment != null ? newFragment.get() : null;
            if (newValue instanceof BaseFragment) {
                f = (BaseFragment) newValue;
                f.tracker.start();
                f.tracker.sendScreenView();
            }
        }
    }
}
