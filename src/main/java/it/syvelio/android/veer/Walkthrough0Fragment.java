/*
 * Walkthrough page that adds only a fixed log tag to BaseFragment.
 */
package it.syvelio.android.veer;

public class Walkthrough0Fragment extends BaseFragment {
    @Override
    public String getLogTag() {
        return "Walkthrough0Fragment";
    }
}
