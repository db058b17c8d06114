/*
 * Gives code typed access to the views of one entitlement card, laid out by
 * item_cardview_entitlement, plus a MainViewModel slot. Every inflate overload ends in
 * ViewDataBinding.inflateInternal with that layout id, and those without a component take
 * DataBindingUtil.getDefaultComponent(). The bind overloads wrap a view that is already inflated.
 * A concrete subclass calls the constructor, which stores each view once in its final field. The
 * subclass also implements setMainViewModel to fill mMainViewModel, which getMainViewModel
 * returns.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import de.telbezo.eTicketVerification.R;

/**
 * Binding for item_cardview_entitlement: one entitlement card.
 */
public abstract class ItemCardviewEntitlementBinding extends ViewDataBinding {
    /**
     * Set once by the constructor and never reassigned, since every view field is final.
     */
    @NonNull
    public final ImageView checkmark;
    @NonNull
    public final TextView destinationLocation;
    @NonNull
    public final androidx.cardview.widget.CardView entitlementView;
    @NonNull
    public final TextView issuingDate;
    @NonNull
    public final TextView product;
    @NonNull
    public final TextView startLocation;
    @NonNull
    public final TextView ticketAdditionalInfo;
    @NonNull
    public final TextView ticketBirhtday;
    @NonNull
    public final TextView ticketId;
    @NonNull
    public final TextView ticketIssuer;
    @NonNull
    public final TextView ticketName;
    @NonNull
    public final TextView ticketPrice;
    @NonNull
    public final TextView ticketValidFrom;
    @NonNull
    public final TextView ticketValidTo;
    @NonNull
    public final TextView ticketValidity;
    /**
     * Protected so the subclass setter can write it; it holds null until a value is stored.
     */
    @Bindable
    protected de.telbezo.eTicketVerification.viewmodel.MainViewModel mMainViewModel;

    /**
     * Thirteen of the fifteen views are TextViews, so two of them passed in swapped order would
     * compile yet point fields at the wrong views.
     */
    protected ItemCardviewEntitlementBinding(Object _bindingComponent, View _root, int _localFieldCount
            , ImageView checkmark
            , TextView destinationLocation
            , androidx.cardview.widget.CardView entitlementView
            , TextView issuingDate
            , TextView product
            , TextView startLocation
            , TextView ticketAdditionalInfo
            , TextView ticketBirhtday
            , TextView ticketId
            , TextView ticketIssuer
            , TextView ticketName
            , TextView ticketPrice
            , TextView ticketValidFrom
            , TextView ticketValidTo
            , TextView ticketValidity) {
        // The base constructor runs first with the component, root and local field count; only
        // then are the view fields assigned.
        super(_bindingComponent, _root, _localFieldCount);
        this.checkmark = checkmark;
        this.destinationLocation = destinationLocation;
        this.entitlementView = entitlementView;
        this.issuingDate = issuingDate;
        this.product = product;
        this.startLocation = startLocation;
        this.ticketAdditionalInfo = ticketAdditionalInfo;
        this.ticketBirhtday = ticketBirhtday;
        this.ticketId = ticketId;
        this.ticketIssuer = ticketIssuer;
        this.ticketName = ticketName;
        this.ticketPrice = ticketPrice;
        this.ticketValidFrom = ticketValidFrom;
        this.ticketValidTo = ticketValidTo;
        this.ticketValidity = ticketValidity;
    }

    /**
     * null is accepted and clears the stored view model.
     */
    public abstract void setMainViewModel(@Nullable de.telbezo.eTicketVerification.viewmodel.MainViewModel viewModel);

    /**
     * Returns the last stored reference, which may be null.
     */
    @Nullable
    public de.telbezo.eTicketVerification.viewmodel.MainViewModel getMainViewModel() {
        return mMainViewModel;
    }

    /**
     * root supplies layout parameters for the inflated card, and attachToRoot decides whether the
     * card is also added to root.
     */
    @NonNull
    public static ItemCardviewEntitlementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component held by DataBindingUtil, which may be null.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemCardviewEntitlementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The component goes to inflateInternal unchanged and may be null.
        return ViewDataBinding.<ItemCardviewEntitlementBinding>inflateInternal(inflater, R.layout.item_cardview_entitlement, root, attachToRoot, component);
    }

    /**
     * Delegates to the two-argument overload, so the card is inflated with no parent and not
     * attached.
     */
    @NonNull
    public static ItemCardviewEntitlementBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemCardviewEntitlementBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With a null parent and no attach, the root gets no layout params from a parent.
        return ViewDataBinding.<ItemCardviewEntitlementBinding>inflateInternal(inflater, R.layout.item_cardview_entitlement, null, false, component);
    }

    /**
     * Equivalent to the two-argument bind with the default component from DataBindingUtil.
     */
    public static ItemCardviewEntitlementBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The base bind's result is cast, so the view's binding must be an
     * ItemCardviewEntitlementBinding.
     */
    @Deprecated
    public static ItemCardviewEntitlementBinding bind(@NonNull View view, @Nullable Object component) {
        // view must be the root of an inflated item_cardview_entitlement layout.
        return (ItemCardviewEntitlementBinding) bind(component, view, R.layout.item_cardview_entitlement);
    }
}
