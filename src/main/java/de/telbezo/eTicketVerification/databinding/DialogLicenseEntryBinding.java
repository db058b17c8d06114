/*
 * Holds direct references to the two EditText inputs of a license entry dialog, so callers can
 * read the device name and key without searching the view tree.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding for dialog_license_entry: the device name and licence key inputs, no variables.
 */
public abstract class DialogLicenseEntryBinding extends ViewDataBinding {
    @NonNull
    public final EditText deviceNameInput;
    @NonNull
    public final EditText licenseKeyInput;

    /**
     * The implementation subclass passes the inputs from its mapped slots 1 and 2.
     */
    protected DialogLicenseEntryBinding(Object _bindingComponent, View _root, int _localFieldCount
            , EditText deviceNameInput, EditText licenseKeyInput) {
        super(_bindingComponent, _root, _localFieldCount);
        this.deviceNameInput = deviceNameInput;
        this.licenseKeyInput = licenseKeyInput;
    }
}
