/*
 * Abstract binding for R.layout.fragment_main_t20. It holds three final views, set once through
 * the protected constructor, and a bindable MainViewModel whose setter a subclass supplies. The
 * static inflate methods create the layout together with its binding, and the bind methods attach
 * a binding to a view already inflated from it. The shorter overloads supply DataBindingUtil's
 * default component and forward to the deprecated ones.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import de.telbezo.eTicketVerification.R;
import de.telbezo.eTicketVerification.viewmodel.MainViewModel;

public abstract class FragmentMainT20Binding extends ViewDataBinding {
    @NonNull
    public final TextView statusText;
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout t20ConstraintLayout;
    @NonNull
    public final ImageButton t20SettingsButton;
    @Bindable
    protected MainViewModel mMainViewModel;

    /**
     * A subclass must pass the views in this parameter order.
     */
    protected FragmentMainT20Binding(Object _bindingComponent, View _root, int _localFieldCount
            , TextView statusText, androidx.constraintlayout.widget.ConstraintLayout t20ConstraintLayout
            , ImageButton t20SettingsButton) {
        // _localFieldCount sizes the base class's table of observed fields.
        super(_bindingComponent, _root, _localFieldCount);
        this.statusText = statusText;
        this.t20ConstraintLayout = t20ConstraintLayout;
        this.t20SettingsButton = t20SettingsButton;
    }

    /**
     * Stores the view model; whether doing so marks the binding dirty is up to the subclass.
     */
    public abstract void setMainViewModel(@Nullable MainViewModel viewModel);

    @Nullable
    public MainViewModel getMainViewModel() {
        // Returns null until a view model has been set.
        return mMainViewModel;
    }

    @NonNull
    public static FragmentMainT20Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentMainT20Binding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot true the new view is added to root; with false, root supplies only
        // layout parameters.
        return ViewDataBinding.<FragmentMainT20Binding>inflateInternal(inflater, R.layout.fragment_main_t20, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentMainT20Binding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentMainT20Binding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflated with no parent, so the caller must attach the returned root view itself.
        return ViewDataBinding.<FragmentMainT20Binding>inflateInternal(inflater, R.layout.fragment_main_t20, null, false, component);
    }

    public static FragmentMainT20Binding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static FragmentMainT20Binding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes view was inflated from fragment_main_t20.
        return (FragmentMainT20Binding) bind(component, view, R.layout.fragment_main_t20);
    }
}
