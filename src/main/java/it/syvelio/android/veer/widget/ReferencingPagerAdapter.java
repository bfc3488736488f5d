/*
 * Extends the fragment pager adapter to remember, through weak references keyed by position, each
 * fragment it instantiates. It also resets and restarts the tracker of one chosen BaseFragment the
 * next time that position is instantiated.
 */
package it.syvelio.android.veer.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;
import android.view.ViewGroup;

import it.syvelio.android.veer.BaseFragment;

import java.lang.ref.WeakReference;

public abstract class ReferencingPagerAdapter extends FragmentPagerAdapter {
    private SparseArrayCompat<WeakReference<Fragment>> fragmentRefs =
            new SparseArrayCompat<>();
    /**
     * Null when no restart is wanted; cleared after one use, so each setPendingPosition call
     * triggers at most one reset and start.
     */
    private Integer pendingPosition = null;

    public ReferencingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setPendingPosition(int position) {
        this.pendingPosition = position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        if (item instanceof Fragment) {
            fragmentRefs.put(position, new WeakReference((Fragment) item));
        }
        if (pendingPosition != null && pendingPosition.equals(position) &&
                (item instanceof BaseFragment)) {
            pendingPosition = null;
            BaseFragment frag = (BaseFragment) item;
            frag.tracker.reset();
            frag.tracker.start();

        }
        return item;
    }

    public WeakReference<Fragment> getFragmentRef(int position) {
        // Null for a position never instantiated; the reference itself may also hold null once the
        // fragment is collected.
        return fragmentRefs.get(position);
    }

}
