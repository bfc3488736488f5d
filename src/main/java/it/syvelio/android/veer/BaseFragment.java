/*
 * Keeps a screen timer in step with the fragment lifecycle: it is set up from the arguments and
 * saved state on create, resumed and paused with the fragment, and stopped on destroy, while the
 * fragment itself is retained across configuration changes.
 */
package it.syvelio.android.veer;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import it.syvelio.android.veer.util.Analytics.ScreenTimer;

public abstract class BaseFragment extends Fragment {

  /**
   * getLogTag runs while this field is initialized, before any subclass constructor, so
   * implementations must return a value that needs no subclass state.
   */
  public ScreenTimer tracker = new ScreenTimer(getLogTag());

  public abstract String getLogTag();

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    tracker.onCreate(getArguments(), savedInstanceState);

    setRetainInstance(true);
  }

  @Override public void onResume() {
    super.onResume();

    tracker.resume();
  }

  @Override public void onPause() {
    super.onPause();

    tracker.pause();
  }

  @Override public void onDestroy() {
    super.onDestroy();

    tracker.stopIfRunning();
  }

}
