/*
 * Maps three views into slots, accepts the mainViewModel variable and tracks a dirty flag.
 * setVariable routes the one known id to setMainViewModel, which only stores the reference and
 * raises no dirty bit. executeBindings clears the flag and writes nothing to the views.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/**
 * Binds fragment_main_t20: the root, the status text and the settings button, and mainViewModel.
 */
public class FragmentMainT20BindingImpl extends FragmentMainT20Binding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // Slot 0 is the root ConstraintLayout, the other two come from this table.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.status_text, 1);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.t20_settings_button, 2);
    }
    public FragmentMainT20BindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
                this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Any nonzero value keeps hasPendingBindings true until executeBindings sets it to
            // zero; requestRebind schedules that run.
            mDirtyFlags = 0x2L;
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
        // An unknown id returns false, so the caller can tell the variable is not held here; a
        // value of another type fails the cast with ClassCastException.
        boolean variableSet = true;
        // 1 is the variable id of mainViewModel
        if (de.telbezo.eTicketVerification.BR.main_view_model == variableId) {
            setMainViewModel((de.telbezo.eTicketVerification.viewmodel.MainViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setMainViewModel(@Nullable de.telbezo.eTicketVerification.viewmodel.MainViewModel MainViewModel) {
        this.mMainViewModel = MainViewModel;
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

    private FragmentMainT20BindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The arguments follow the superclass constructor's order, not the slot numbers: the text
        // view from slot 1, the root from slot 0 and the button from slot 2.
        super(bindingComponent, root, 0
                , (android.widget.TextView) bindings[1]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[0]
                , (android.widget.ImageButton) bindings[2]
        );
        // Only the root's tag is cleared; the two views in sViewsWithIds are found by their ids,
        // not by tags.
        this.t20ConstraintLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
