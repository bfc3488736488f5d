/*
 * Implements the rebound SpringListener interface with four empty callbacks, so a subclass can
 * react to spring updates alone and ignore activation, rest and end-state changes.
 */
package it.syvelio.android.veer.animation;

import com.facebook.rebound.Spring;

/**
 * Spring listener whose callbacks do nothing, so users override only the ones they need.
 */
public abstract class SpringListener implements com.facebook.rebound.SpringListener {

    @Override
    public void onSpringUpdate(Spring spring) {
    }

    @Override
    public void onSpringAtRest(Spring spring) {
    }

    @Override
    public void onSpringActivate(Spring spring) {
    }

    @Override
    public void onSpringEndStateChange(Spring spring) {
    }
}
