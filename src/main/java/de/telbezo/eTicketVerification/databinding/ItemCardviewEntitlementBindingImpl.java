/*
 * Binds the entitlement card layout by resolving fifteen tagged child views plus the root into an
 * array and handing them to the generated superclass. It holds one variable, a MainViewModel, but
 * no expression reads it, so executeBindings only clears the dirty flags. invalidateAll marks the
 * binding dirty and requests a rebind. hasPendingBindings reports that flag, and executeBindings
 * resets it.
 */
package de.telbezo.eTicketVerification.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import de.telbezo.eTicketVerification.BR;
import de.telbezo.eTicketVerification.R;
import de.telbezo.eTicketVerification.viewmodel.MainViewModel;

public class ItemCardviewEntitlementBindingImpl extends ItemCardviewEntitlementBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.entitlement_view, 1);
        sViewsWithIds.put(R.id.ticket_validity, 2);
        sViewsWithIds.put(R.id.ticket_name, 3);
        sViewsWithIds.put(R.id.ticket_birhtday, 4);
        sViewsWithIds.put(R.id.ticket_valid_from, 5);
        sViewsWithIds.put(R.id.ticket_valid_to, 6);
        sViewsWithIds.put(R.id.issuing_date, 7);
        sViewsWithIds.put(R.id.ticketPrice, 8);
        sViewsWithIds.put(R.id.product, 9);
        sViewsWithIds.put(R.id.startLocation, 10);
        sViewsWithIds.put(R.id.destinationLocation, 11);
        sViewsWithIds.put(R.id.ticket_additional_info, 12);
        sViewsWithIds.put(R.id.ticket_issuer, 13);
        sViewsWithIds.put(R.id.ticket_id, 14);
        sViewsWithIds.put(R.id.checkmark, 15);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Starts at -1, so every bit reads as dirty until the constructor's invalidateAll sets the
     * flags.
     */
    private long mDirtyFlags = -1L;

    public ItemCardviewEntitlementBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 16, sIncludes, sViewsWithIds));
    }
    /**
     * Each argument casts the view at its slot from sViewsWithIds into the position the superclass
     * constructor expects. For example, slot 15, the checkmark id, becomes the ImageView. The 0
     * means no observable fields are tracked.
     */
    private ItemCardviewEntitlementBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[15]
            , (android.widget.TextView) bindings[11]
            , (androidx.cardview.widget.CardView) bindings[1]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[9]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // The root's own tag is cleared before setRootTag records this binding on it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    /**
     * Accepts only BR.main_view_model and returns false for any other id. A value of another type
     * throws ClassCastException, while null is accepted.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.main_view_model == variableId) {
            setMainViewModel((MainViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setMainViewModel(@Nullable MainViewModel MainViewModel) {
        this.mMainViewModel = MainViewModel;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so every id returns false and none triggers a
        // rebind.
        switch (localFieldId) {
            case 0 :
                return false;
        }
        return false;
    }
}
