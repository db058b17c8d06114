/*
 * Gives typed access to the fragment_sunmi_ad layout, whose only bound view is a WebView kept in a
 * final field. Every inflate overload ends in ViewDataBinding.inflateInternal with
 * R.layout.fragment_sunmi_ad. The overloads without a component pass DataBindingUtil's default
 * one, and the two-argument forms inflate without a parent and without attaching. bind wraps a
 * view that has already been inflated. The subclass FragmentSunmiAdBindingImpl finds the WebView
 * and passes it to the constructor.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import de.telbezo.eTicketVerification.R;

/**
 * Binding for fragment_sunmi_ad. Its only bound view is the WebView.
 */
public abstract class FragmentSunmiAdBinding extends ViewDataBinding {
    @NonNull
    public final WebView webview;

    /**
     * The WebView arrives already found by the subclass, so this constructor only stores it and
     * hands the rest to ViewDataBinding.
     */
    protected FragmentSunmiAdBinding(Object _bindingComponent, View _root, int _localFieldCount
            , WebView webview) {
        super(_bindingComponent, _root, _localFieldCount);
        this.webview = webview;
    }

    @NonNull
    public static FragmentSunmiAdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // DataBindingUtil's default component stays null until one is set through
        // DataBindingUtil.setDefaultComponent.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentSunmiAdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentSunmiAdBinding>inflateInternal(inflater, R.layout.fragment_sunmi_ad, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentSunmiAdBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentSunmiAdBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With a null parent, the layout_ attributes of the root are not applied, so the caller
        // must attach the view itself.
        return ViewDataBinding.<FragmentSunmiAdBinding>inflateInternal(inflater, R.layout.fragment_sunmi_ad, null, false, component);
    }

    public static FragmentSunmiAdBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentSunmiAdBinding bind(@NonNull View view, @Nullable Object component) {
        // view must be the root of an inflated fragment_sunmi_ad layout.
        return (FragmentSunmiAdBinding) bind(component, view, R.layout.fragment_sunmi_ad);
    }
}
