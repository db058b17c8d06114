/*
 * Binds fragment_license_management by mapping five views to slots and passing them to
 * FragmentLicenseManagementBinding; slot 0 is the root LinearLayout. The layout has no variables,
 * so the dirty-flag methods only record and clear requested rebinds.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/**
 * Binds the fragment_license_management layout: view references only, no variables and no observed fields.
 */
public class FragmentLicenseManagementBindingImpl extends FragmentLicenseManagementBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slot numbers 1 to 5 are the indexes the private constructor reads from the bindings
        // array.
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.licensing_status_card, 1);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.licensing_status_label, 2);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.licensing_status_value, 3);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.device_register_button, 4);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.build_version, 5);
    }
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentLicenseManagementBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: the root plus the five mapped views.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Marks the binding dirty, then schedules executeBindings.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Reads the flag under the same lock as its writers.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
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
            // No values to set on views, so only the flag is reset.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private long mDirtyFlags = 0xffffffffffffffffL;

    private FragmentLicenseManagementBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are passed as 5, 4, 1, 2, 3: build_version first, then device_register_button, the
        // status card, its label and its value, following the parameter order of the superclass
        // constructor.
        super(bindingComponent, root, 0
                , (android.widget.TextView) bindings[5]
                , (android.widget.Button) bindings[4]
                , (androidx.cardview.widget.CardView) bindings[1]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[3]
        );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The root's tag is cleared before setRootTag stores this binding there.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Leaves a rebind pending from construction on.
        invalidateAll();
    }
}
