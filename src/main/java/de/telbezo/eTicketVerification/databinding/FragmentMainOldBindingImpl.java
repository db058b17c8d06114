/*
 * Concrete binding for R.layout.fragment_main_old. Its public constructor maps the view tree into
 * a fourteen-slot array, with slot 0 for the root CoordinatorLayout and slots 1 to 13 taken from
 * sViewsWithIds. Its private constructor passes those views to FragmentMainOldBinding in that
 * class's field order. The view model can be set, but executeBindings copies nothing into the
 * views, so the binding cycle reduces to setting, testing and clearing mDirtyFlags under the lock
 * on this object.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class FragmentMainOldBindingImpl extends FragmentMainOldBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // Each slot number here must match the index the private constructor reads for that view.
        // For example, bconn_button is slot 10, and bindings[10] becomes bconnButton.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.app_bar_layout, 1);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.topAppBar, 2);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.constraintLayout, 3);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.no_license_info, 4);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.ticket_used_warning, 5);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.card_list_view, 6);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.information_layout, 7);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.center_image, 8);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.center_textview, 9);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.bconn_button, 10);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.fab, 11);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.scanButton, 12);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.scannerinput, 13);
    }
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;

    public FragmentMainOldBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 14 is the thirteen id slots plus slot 0 for the root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Only tests against zero follow, so the exact bit, 0x2, just needs to be nonzero.
            mDirtyFlags = 0x2L;
        }
        // Schedules executeBindings for later instead of running it now.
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
            // A variable of another type throws ClassCastException; null is stored as is.
            setMainViewModel((de.telbezo.eTicketVerification.viewmodel.MainViewModel) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setMainViewModel(@Nullable de.telbezo.eTicketVerification.viewmodel.MainViewModel MainViewModel) {
        // Only stores the reference: it sets no dirty bit and requests no rebind.
        this.mMainViewModel = MainViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Clears the pending state without touching any view.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    private FragmentMainOldBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The first argument, 0, is the local field count. Tracing the rest: slot 1 goes to
        // appBarLayout, slot 10 to bconnButton, slot 6 to cardListView, and so on in the
        // superclass's parameter order. Slot 0, the root, is not passed.
        super(bindingComponent, root, 0
                , (com.google.android.material.appbar.AppBarLayout) bindings[1]
                , (android.widget.Button) bindings[10]
                , (androidx.recyclerview.widget.RecyclerView) bindings[6]
                , (android.widget.ImageView) bindings[8]
                , (android.widget.TextView) bindings[9]
                , (androidx.constraintlayout.widget.ConstraintLayout) bindings[3]
                , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[11]
                , (android.widget.LinearLayout) bindings[7]
                , (android.widget.TextView) bindings[4]
                , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[12]
                , (android.widget.EditText) bindings[13]
                , (android.widget.TextView) bindings[5]
                ,(com.google.android.material.appbar.MaterialToolbar) bindings[2]
        );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // Clears the root's tag. setRootTag then stores this binding on the root view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Overwrites the all-ones start value with 0x2 and queues the first binding pass.
        invalidateAll();
    }
}
