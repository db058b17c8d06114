/*
 * Keeps the views of one validation-history list item: a card holding an image and four text
 * views. The static table gives each child id its slot in the array that mapBindings fills, with
 * slot 0 for the root card, and the private constructor casts those slots for the superclass. The
 * layout binds no variables or observables, so the rebind cycle only sets and clears mDirtyFlags.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

/**
 * Binds the item_validation_history layout: view references only, no variables and no observed fields.
 */
public class ItemValidationHistoryBindingImpl extends ItemValidationHistoryBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;

    static {
        // Slots 1 to 5 of the bindings array; with slot 0 taken by the root, mapBindings is asked
        // for 6 slots.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.barcode_or_chipcard_image, 1);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.history_ticket_index, 2);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.history_ticket_date, 3);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.history_ticket_validation_result, 4);
        sViewsWithIds.put(de.telbezo.eTicketVerification.R.id.history_ticket_type, 5);
    }

    public ItemValidationHistoryBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Bit 0 is the only flag; setting it and calling requestRebind schedules
            // executeBindings, which clears it again.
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
        // The layout has no variable, so any id is reported as set and nothing changes.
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

    private ItemValidationHistoryBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The views follow the superclass constructor's parameter order, so slot 3 (date) comes
        // before slot 2 (index); the 0 is the number of observed fields.
        super(bindingComponent, root, 0
                , (android.widget.ImageView) bindings[1]
                , (android.widget.TextView) bindings[3]
                , (android.widget.TextView) bindings[2]
                , (android.widget.TextView) bindings[5]
                , (android.widget.TextView) bindings[4]
                , (androidx.cardview.widget.CardView) bindings[0]
        );
        // The card's own tag is cleared before setRootTag stores this binding on the root, and
        // invalidateAll then queues the first binding pass.
        this.validationHistoryCardviewEntry.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
}
