/*
 * Connects the validation history layout's views to its base binding and tracks pending work in
 * one dirty-flag long. The public constructor collects views into a three-slot array through
 * mapBindings: the root goes in slot 0 and the ids from sViewsWithIds in slots 1 and 2. The
 * private constructor hands slots 1 and 2 to the base class. invalidateAll marks the binding dirty
 * and requests a rebind, and executeBindings only clears the flag because there is nothing to
 * bind.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/**
 * Binds the fragment_validation_history layout: view references only, no variables and no observed fields.
 */
public class FragmentValidationHistoryBindingImpl extends FragmentValidationHistoryBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.no_tickets_validated_yet, 1);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.validation_entries, 2);
    }
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public FragmentValidationHistoryBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count of 3 covers the root plus the two table entries.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Returns true for every id and ignores the value.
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
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    private FragmentValidationHistoryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.TextView) bindings[1]
                , (androidx.recyclerview.widget.RecyclerView) bindings[2]
        );
        // The cast requires the layout root to be a FrameLayout.
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Runs after the mDirtyFlags initializer, so the all-ones value becomes 0x1 and the first
        // rebind is requested.
        invalidateAll();
    }
}
