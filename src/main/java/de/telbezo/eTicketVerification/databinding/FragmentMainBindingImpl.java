/*
 * Concrete binding for the main fragment's layout. The public constructor walks the view tree into
 * an eighteen-slot array: slot 0 holds the root CoordinatorLayout and slots 1 to 17 hold the views
 * listed in sViewsWithIds. The private constructor hands those views to FragmentMainBinding in its
 * parameter order. A MainViewModel can be set through setVariable or setMainViewModel, but
 * executeBindings reads nothing from it. The only shared state is mDirtyFlags, guarded by the lock
 * on this object: invalidateAll sets it, hasPendingBindings tests it and executeBindings clears
 * it.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class FragmentMainBindingImpl extends FragmentMainBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // mapBindings places each view found with one of these ids into the slot given here. For
        // example, advertiseshow lands in slot 17, the last index of the 18-slot array.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.app_bar_layout, 1);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.topAppBar, 2);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.constraintLayout, 3);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.bconnLogoT20, 4);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.blackListDateT20, 5);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.no_license_info, 6);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.scroll_layout, 7);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.ticket_used_warning, 8);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.card_list_view, 9);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.information_layout, 10);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.center_image, 11);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.center_textview, 12);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.bconn_button, 13);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.fab, 14);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.scanButton, 15);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.scannerinput, 16);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.advertiseshow, 17);
    }
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;

    public FragmentMainBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 18 is the seventeen id slots plus slot 0 for the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Sets bit 0x2 rather than 0x1. hasPendingBindings only tests for nonzero, so either
            // value marks the binding pending.
            mDirtyFlags = 0x2L;
        }
        // Queues executeBindings for a later pass rather than running it now.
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
        boolean variableSet = true;
        // 1 is the variable id of mainViewModel
        if (de.telbezo.eTicketVerification.BR.main_view_model == variableId) {
            // The cast throws ClassCastException if variable is not a MainViewModel; null passes
            // through and clears the reference.
            setMainViewModel((de.telbezo.eTicketVerification.viewmodel.MainViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setMainViewModel(@Nullable de.telbezo.eTicketVerification.viewmodel.MainViewModel MainViewModel) {
        // Stores the reference only: no dirty bit is set and no rebind is requested.
        this.mMainViewModel = MainViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Clears every dirty bit; no view is updated from the view model.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    private FragmentMainBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The first argument, 0, is the local field count. The views follow FragmentMainBinding's
        // parameter order, not slot order: slot 17 (advertiseshow) comes first, slot 1
        // (app_bar_layout) second, and the MaterialToolbar from slot 2 last.
        super(bindingComponent, root, 0
                , (android.widget.ImageView) bindings[17]
                , (com.google.android.material.appbar.AppBarLayout) bindings[1]
                , (android.widget.Button) bindings[13]
                , (android.widget.ImageView) bindings[4]
                , (android.widget.TextView) bindings[5]
                , (androidx.recyclerview.widget.RecyclerView) bindings[9]
                , (android.widget.ImageView) bindings[11]
                , (android.widget.TextView) bindings[12]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
                , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[14]
                , (android.widget.LinearLayout) bindings[10]
                , (android.widget.TextView) bindings[6]
                , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[15]
                , (android.widget.EditText) bindings[16]
                , (android.widget.LinearLayout) bindings[7]
                , (android.widget.TextView) bindings[8]
                ,(com.google.android.material.appbar.MaterialToolbar) bindings[2]
        );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // Clears the root's tag. setRootTag then records this binding on the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Overwrites the all-ones start value with 0x2 and schedules the first binding pass.
        invalidateAll();
    }
}
