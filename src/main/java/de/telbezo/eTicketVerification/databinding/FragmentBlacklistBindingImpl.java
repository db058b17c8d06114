/*
 * Binds the blacklist fragment's inflated view tree to the view fields of
 * FragmentBlacklistBinding. The public constructor walks the tree into an eleven-slot array, with
 * slot 0 holding the root ConstraintLayout and slots 1 to 10 holding the views whose ids are
 * listed in sViewsWithIds. The private constructor then hands those views to the superclass. No
 * variable is kept, so the binding cycle only tracks mDirtyFlags: invalidateAll sets it,
 * hasPendingBindings tests it and executeBindings clears it.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class FragmentBlacklistBindingImpl extends FragmentBlacklistBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // Maps each view id to its slot in the array that mapBindings fills. Slot 0 is kept for
        // the root, so the count of 11 passed in the public constructor is these ten ids plus one.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.blacklist_date_card, 1);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.blacklist_date_label, 2);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.blacklist_date_value, 3);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.blacklist_count_label, 4);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.blacklist_count_value, 5);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.blacklist_download_card, 6);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.blacklist_manual_download_label, 7);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.blacklist_manual_download_button, 8);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.org_manual_download_label, 9);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.org_download_button, 10);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    public FragmentBlacklistBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value counts as pending. Every read and write of mDirtyFlags happens
            // under the lock on this binding.
            mDirtyFlags = 0x1L;
        }
        // Schedules executeBindings to run later instead of binding at once.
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // No variable is kept here, so every id is reported as set and the value is dropped.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Nothing is copied into any view; the flag is cleared only so that hasPendingBindings
            // turns false.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    private FragmentBlacklistBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The first argument, 0, is the local field count. The views follow the superclass's
        // parameter order, not slot order: slot 4 (blacklist_count_label) comes first and the card
        // in slot 1 comes third.
        super(bindingComponent, root, 0
                , (android.widget.TextView) bindings[4]
                , (android.widget.TextView) bindings[5]
                , (androidx.cardview.widget.CardView) bindings[1]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[3]
                , (androidx.cardview.widget.CardView) bindings[6]
                , (android.widget.Button) bindings[8]
                , (android.widget.TextView) bindings[7]
                , (android.widget.Button) bindings[10]
                , (android.widget.TextView) bindings[9]
        );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clears the root's tag. setRootTag then stores this binding on the root view so that a
        // later lookup on the same view finds it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Replaces the all-ones start value of mDirtyFlags with 0x1 and queues the first binding
        // pass.
        invalidateAll();
    }
}
