/*
 * Holds typed references to a visibility options dialog: a radio group with visible, invisible and
 * disabled choices, an explanation text, a check box and an OK button, inside a frame under a
 * LinearLayout root. The constructor resolves each view once, and the caller reads and sets their
 * state directly. No variables are bound, so setVariable and onFieldChange return false for any
 * input, and executeBindings only clears the dirty flag that invalidateAll sets.
 */
package it.syvelio.android.veer.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import it.syvelio.android.veer.R;

public class VisibilityOptionsDialogBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
	/**
	 * Ids fill slots 2 to 8. Slot 0 is the root and slot 1 is the content frame, found by binding
	 * tag, so mapBindings needs 9 slots.
	 */
	private static final SparseIntArray sViewsWithIds = new SparseIntArray();
	static {
		sViewsWithIds.put(R.id.radioGroup, 2);
		sViewsWithIds.put(R.id.radioVisible, 3);
		sViewsWithIds.put(R.id.radioInvisible, 4);
		sViewsWithIds.put(R.id.radioDisabled, 5);
		sViewsWithIds.put(R.id.checkBoxExplanation, 6);
		sViewsWithIds.put(R.id.checkBox, 7);
		sViewsWithIds.put(R.id.button_ok, 8);
	}

	public final CheckBox checkBox;
    public final TextView explanationText;
    public final RadioButton invisibleRadio;
    public final RadioButton disabledRadio;
    public final Button okButton;
    public final RadioGroup radioGroup;
    public final RadioButton visibleRadio;

	private final LinearLayout rootLayout;
	private final FrameLayout contentFrame;

    // runtime
    private long mDirtyFlags = -1L;

    public VisibilityOptionsDialogBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);

        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);

        this.checkBox = (CheckBox) bindings[7];
        // The view registered as checkBoxExplanation is exposed as a TextView named
        // explanationText.
        this.explanationText = (TextView) bindings[6];
        this.invisibleRadio = (RadioButton) bindings[4];
        this.disabledRadio = (RadioButton) bindings[5];

        this.okButton = (Button) bindings[8];
        this.radioGroup = (RadioGroup) bindings[2];
        this.visibleRadio = (RadioButton) bindings[3];

        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // The frame has no entry in the id map; it is reached through its binding tag, which is
        // then cleared.
        this.contentFrame = (FrameLayout) bindings[1];
        this.contentFrame.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    @Override public void invalidateAll() {
        synchronized (this) {
            // 0x1 is the single dirty bit and means a full rebind.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Resetting the flags is all this pass does, since no view depends on a variable.
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
}
