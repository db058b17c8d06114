/*
 * Declares the typed view holder for the item_validation_history layout. Six public final fields
 * expose the card, the image and four text views, and the subclass constructor fills them once.
 * Static inflate and bind overloads either create an instance or attach one to an existing view.
 * Each non-deprecated form passes DataBindingUtil's default component to a deprecated form that
 * takes an explicit component.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import de.telbezo.eTicketVerification.R;

@SuppressWarnings("unchecked")
public abstract class ItemValidationHistoryBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.ImageView barcodeOrChipcardImage;
    @NonNull
    public final TextView historyTicketDate;
    @NonNull
    public final TextView historyTicketIndex;
    @NonNull
    public final TextView historyTicketType;
    @NonNull
    public final TextView historyTicketValidationResult;
    @NonNull
    public final androidx.cardview.widget.CardView validationHistoryCardviewEntry;

    /**
     * Passes the component, the root and the count of observed fields to ViewDataBinding, then
     * keeps each view reference; subclasses pass the views already resolved from the layout.
     */
    protected ItemValidationHistoryBinding(Object _bindingComponent, View _root, int _localFieldCount
        , android.widget.ImageView barcodeOrChipcardImage
        , TextView historyTicketDate
        , TextView historyTicketIndex
        , TextView historyTicketType
        , TextView historyTicketValidationResult
        , androidx.cardview.widget.CardView validationHistoryCardviewEntry
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.barcodeOrChipcardImage = barcodeOrChipcardImage;
        this.historyTicketDate = historyTicketDate;
        this.historyTicketIndex = historyTicketIndex;
        this.historyTicketType = historyTicketType;
        this.historyTicketValidationResult = historyTicketValidationResult;
        this.validationHistoryCardviewEntry = validationHistoryCardviewEntry;
    }

    /**
     * When attachToRoot is true, the inflated view is added to root; when it is false, root only
     * supplies layout parameters.
     */
    @NonNull
    public static ItemValidationHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemValidationHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemValidationHistoryBinding>inflateInternal(inflater, R.layout.item_validation_history, root, attachToRoot, component);
    }
    @NonNull
    public static ItemValidationHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ItemValidationHistoryBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates with no parent and without attaching, so the returned root gets no layout
        // parameters from a parent.
        return ViewDataBinding.<ItemValidationHistoryBinding>inflateInternal(inflater, R.layout.item_validation_history, null, false, component);
    }
    public static ItemValidationHistoryBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @Deprecated
    public static ItemValidationHistoryBinding bind(@NonNull View view, @Nullable Object component) {
        // Looks up the binding for a view already inflated from item_validation_history, and the
        // result is cast to this type.
        return (ItemValidationHistoryBinding)bind(component, view, R.layout.item_validation_history);
    }
}
