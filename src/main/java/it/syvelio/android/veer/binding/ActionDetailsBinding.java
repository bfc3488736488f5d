/*
 * Holds typed references to the views of the fragment_actiondetails layout and inflates that
 * layout through DataBindingUtil. It declares no variables and observes nothing: setVariable
 * refuses every id, onFieldChange matches no slot, and executeBindings only clears the pending
 * bit. Filling these views is left to whoever holds the binding.
 */
package it.syvelio.android.veer.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ActionDetailsBinding extends android.databinding.ViewDataBinding  {

    private static final android.databinding.ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps each view id to its slot in the seven-entry bindings array; slot 0, the root
     * ScrollView, is found by tag instead.
     */
    private static final android.util.SparseIntArray viewIds = new android.util.SparseIntArray();
    static {
        viewIds.put(it.syvelio.android.veer.R.id.description, 1);
        viewIds.put(it.syvelio.android.veer.R.id.problemsLayout, 2);
        viewIds.put(it.syvelio.android.veer.R.id.problemsTitle, 3);
        viewIds.put(it.syvelio.android.veer.R.id.problemsContainer, 4);
        viewIds.put(it.syvelio.android.veer.R.id.progressBar, 5);
        viewIds.put(it.syvelio.android.veer.R.id.contactOptionsContainer, 6);
    }
    // views
    public final android.widget.LinearLayout contactOptions;
    public final android.widget.TextView description;
    private final android.widget.ScrollView scrollView;
    public final android.widget.LinearLayout problemsContainer;
    public final android.widget.RelativeLayout problemsLayout;
    public final android.widget.TextView problemsTitle;
    public final android.widget.ProgressBar progressBar;

    public ActionDetailsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Zero observable slots, since nothing is bound.
        super(bindingComponent, root, 0);
        final Object[] bindings = mapBindings(bindingComponent, root, 7, includes, viewIds);
        // contactOptions is the view with id contactOptionsContainer, in slot 6.
        this.contactOptions = (android.widget.LinearLayout) bindings[6];
        this.description = (android.widget.TextView) bindings[1];
        this.scrollView = (android.widget.ScrollView) bindings[0];
        // Only the root is located by tag; every other view is found by id.
        this.scrollView.setTag(null);
        this.problemsContainer = (android.widget.LinearLayout) bindings[4];
        this.problemsLayout = (android.widget.RelativeLayout) bindings[2];
        this.problemsTitle = (android.widget.TextView) bindings[3];
        this.progressBar = (android.widget.ProgressBar) bindings[5];
        setRootTag(root);
        invalidateAll();
    }

    @Override public void invalidateAll() {
        synchronized(this) {
            // A single bit stands for a full refresh; it keeps hasPendingBindings true until the
            // next executeBindings.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables exist, so every id is refused.
        return false;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // There is nothing to push; reading and clearing the bits just ends the pending state.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): null
    flag mapping end*/
    public static ActionDetailsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot) {
        // Uses the app-wide default binding component.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    public static ActionDetailsBinding inflate(LayoutInflater inflater, ViewGroup root, boolean attachToRoot, android.databinding.DataBindingComponent bindingComponent) {
        // The cast relies on DataBindingUtil creating this class for the fragment_actiondetails
        // layout.
        return (ActionDetailsBinding)android.databinding.DataBindingUtil.inflate(inflater, it.syvelio.android.veer.R.layout.fragment_actiondetails, root, attachToRoot, bindingComponent);
    }
}
