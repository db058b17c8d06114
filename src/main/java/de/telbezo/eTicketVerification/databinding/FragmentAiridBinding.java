/*
 * Gives a fragment direct references to the search button, the list of found devices and the send
 * button of fragment_airid. The inflate overloads without a component fall back to the default
 * component from DataBindingUtil, and the deprecated ones pass the given component straight to
 * ViewDataBinding. bind attaches a binding to an already inflated view of this layout. The
 * concrete subclass fills the three fields from its mapped slots.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import de.telbezo.eTicketVerification.R;

/**
 * Binding for fragment_airid: the search button, the list of found readers and the send button.
 */
public abstract class FragmentAiridBinding extends ViewDataBinding {
    @NonNull
    public final Button connectButton;

    @NonNull
    public final ListView scannedDeviceListView;

    @NonNull
    public final Button sendButton;

    /**
     * Called with the views from slots 1, 2 and 3 in the order of the fields.
     */
    protected FragmentAiridBinding(Object _bindingComponent, View _root, int _localFieldCount
            , Button connectButton, ListView scannedDeviceListView, Button sendButton) {
        super(_bindingComponent, _root, _localFieldCount);
        this.connectButton = connectButton;
        this.scannedDeviceListView = scannedDeviceListView;
        this.sendButton = sendButton;
    }

    @NonNull
    public static FragmentAiridBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentAiridBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, root only supplies layout parameters and the view is not added
        // to it.
        return ViewDataBinding.<FragmentAiridBinding>inflateInternal(inflater, R.layout.fragment_airid, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentAiridBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentAiridBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // A null parent gives the root no layout parameters from a container.
        return ViewDataBinding.<FragmentAiridBinding>inflateInternal(inflater, R.layout.fragment_airid, null, false, component);
    }

    public static FragmentAiridBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentAiridBinding bind(@NonNull View view, @Nullable Object component) {
        // view must be the root of an inflated fragment_airid layout for this cast to hold.
        return (FragmentAiridBinding) bind(component, view, R.layout.fragment_airid);
    }
}
