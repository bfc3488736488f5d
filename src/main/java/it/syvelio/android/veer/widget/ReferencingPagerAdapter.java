package it.syvelio.android.veer.widget;

import android.support.v4.app.Fragment;
import android.support.v4.app.m;
import android.support.v4.app.q;
import android.support.v4.g.n;
import android.view.ViewGroup;

import it.syvelio.android.veer.BaseFragment;

import java.lang.ref.WeakReference;

/**
 * Records a weak reference to each fragment by position, so callers can reach an instantiated page
 * without keeping it alive.
 */
public abstract class ReferencingPagerAdapter extends q {
    private n<WeakReference<Fragment>> fragmentRefs =
            new n<>();
    private Integer pendingPosition = null;

    public ReferencingPagerAdapter(m fm) {
        super(fm);
    }

    public void setPendingPosition(int position) {
        this.pendingPosition = position;
    }

    @Override
    public Object a(ViewGroup container, int position) {
        Object obj = super.a(container, position);
        if (obj instanceof Fragment) {
            fragmentRefs.b(position, new WeakReference((Fragment) obj));
        }
        // Consumed once: the first BaseFragment created at that position has its tracker reset and
        // started. A non-BaseFragment there leaves the position pending.
        if (pendingPosition != null && pendingPosition.equals(position) &&
                (obj instanceof BaseFragment)) {
            pendingPosition = null;
            BaseFragment frag = (BaseFragment) obj;
            frag.tracker.reset();
            frag.tracker.start();

        }
        return obj;
    }

    public WeakReference<Fragment> getFragmentRef(int position) {
        return fragmentRefs.a(position);
    }

}
