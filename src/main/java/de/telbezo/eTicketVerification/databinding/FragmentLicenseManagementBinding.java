/*
 * Holds typed references to the views of R.layout.fragment_license_management and offers static
 * methods that inflate that layout into a binding or bind a view already inflated from it. A
 * subclass supplies the views through the protected constructor, which keeps them in final fields,
 * so a binding's view references never change after construction. The shorter inflate and bind
 * overloads fill in DataBindingUtil's default component and forward to the deprecated overloads
 * that do the work.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import de.telbezo.eTicketVerification.R;

public abstract class FragmentLicenseManagementBinding extends ViewDataBinding {
    /**
     * Each view field is final and assigned only in the constructor.
     */
    @NonNull
    public final TextView buildVersion;
    @NonNull
    public final Button deviceRegisterButton;
    @NonNull
    public final androidx.cardview.widget.CardView licensingStatusCard;
    @NonNull
    public final TextView licensingStatusLabel;
    @NonNull
    public final TextView licensingStatusValue;

    /**
     * A subclass must pass the views in exactly this parameter order. Two TextViews stand in
     * different positions, so swapping them would compile but bind the wrong views.
     */
    protected FragmentLicenseManagementBinding(Object _bindingComponent, View _root
            , int _localFieldCount, TextView buildVersion, Button deviceRegisterButton
            , androidx.cardview.widget.CardView licensingStatusCard, TextView licensingStatusLabel
            , TextView licensingStatusValue) {
        // _localFieldCount sizes the base class's table of observed fields.
        super(_bindingComponent, _root, _localFieldCount);
        this.buildVersion = buildVersion;
        this.deviceRegisterButton = deviceRegisterButton;
        this.licensingStatusCard = licensingStatusCard;
        this.licensingStatusLabel = licensingStatusLabel;
        this.licensingStatusValue = licensingStatusValue;
    }

    @NonNull
    public static FragmentLicenseManagementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentLicenseManagementBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates the layout and returns its binding. attachToRoot decides whether the new view
        // is added to root or whether root only lends it layout parameters.
        return ViewDataBinding.<FragmentLicenseManagementBinding>inflateInternal(inflater, R.layout.fragment_license_management, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentLicenseManagementBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentLicenseManagementBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Passing null and false leaves the view detached, so the caller must add it to a parent
        // itself.
        return ViewDataBinding.<FragmentLicenseManagementBinding>inflateInternal(inflater, R.layout.fragment_license_management, null, false, component);
    }

    public static FragmentLicenseManagementBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentLicenseManagementBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes view came from R.layout.fragment_license_management.
        return (FragmentLicenseManagementBinding) bind(component, view, R.layout.fragment_license_management);
    }
}
