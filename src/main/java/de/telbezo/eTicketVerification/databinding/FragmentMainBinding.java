/*
 * Gives code typed access to the views of the fragment_main layout and a slot for a MainViewModel.
 * Each static inflate overload ends in ViewDataBinding.inflateInternal with
 * R.layout.fragment_main. The overloads without a component argument fill in
 * DataBindingUtil.getDefaultComponent(), and the bind overloads wrap a view that is already
 * inflated. The view fields are final and set once by the constructor, which a concrete subclass
 * calls. The view model lives in mMainViewModel, written by the subclass's setMainViewModel and
 * read by getMainViewModel.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import de.telbezo.eTicketVerification.R;

/**
 * Binding for fragment_main: 17 view references plus the bindable mainViewModel.
 */
public abstract class FragmentMainBinding extends ViewDataBinding {
    /**
     * Final and non-null by annotation: the constructor assigns each view field exactly once from
     * its arguments, so a field changes only by building a new binding.
     */
    @NonNull
    public final ImageView advertiseshow;
    @NonNull
    public final com.google.android.material.appbar.AppBarLayout appBarLayout;
    @NonNull
    public final Button bconnButton;
    @NonNull
    public final ImageView bconnLogoT20;
    @NonNull
    public final TextView blackListDateT20;
    @NonNull
    public final RecyclerView cardListView;
    @NonNull
    public final ImageView centerImage;
    @NonNull
    public final TextView centerTextview;
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout constraintLayout;
    @NonNull
    public final com.google.android.material.floatingactionbutton.FloatingActionButton fab;
    @NonNull
    public final LinearLayout informationLayout;
    @NonNull
    public final TextView noLicenseInfo;
    @NonNull
    public final com.google.android.material.floatingactionbutton.FloatingActionButton scanButton;
    @NonNull
    public final EditText scannerinput;
    @NonNull
    public final LinearLayout scrollLayout;
    @NonNull
    public final TextView ticketUsedWarning;
    @NonNull
    public final com.google.android.material.appbar.MaterialToolbar topAppBar;
    /**
     * Protected so the subclass setter can store into it; as a plain field it holds null until a
     * value is stored, and getMainViewModel returns it as is.
     */
    @Bindable
    protected de.telbezo.eTicketVerification.viewmodel.MainViewModel mMainViewModel;

    /**
     * FragmentMainBindingImpl passes the views in exactly this order.
     */
    protected FragmentMainBinding(Object _bindingComponent, View _root, int _localFieldCount
            , ImageView advertiseshow
            , com.google.android.material.appbar.AppBarLayout appBarLayout
            , Button bconnButton
            , ImageView bconnLogoT20
            , TextView blackListDateT20
            , RecyclerView cardListView
            , ImageView centerImage
            , TextView centerTextview
            , androidx.constraintlayout.widget.ConstraintLayout constraintLayout
            , com.google.android.material.floatingactionbutton.FloatingActionButton fab
            , LinearLayout informationLayout
            , TextView noLicenseInfo
            , com.google.android.material.floatingactionbutton.FloatingActionButton scanButton
            , EditText scannerinput
            , LinearLayout scrollLayout
            , TextView ticketUsedWarning
            , com.google.android.material.appbar.MaterialToolbar topAppBar) {
        // The base constructor runs first with the component, root view and local field count, and
        // only then are the views stored. Several arguments share a type (four TextViews, three
        // ImageViews, two floating action buttons, two LinearLayouts), so passing two of them
        // swapped would compile and bind the wrong view.
        super(_bindingComponent, _root, _localFieldCount);
        this.advertiseshow = advertiseshow;
        this.appBarLayout = appBarLayout;
        this.bconnButton = bconnButton;
        this.bconnLogoT20 = bconnLogoT20;
        this.blackListDateT20 = blackListDateT20;
        this.cardListView = cardListView;
        this.centerImage = centerImage;
        this.centerTextview = centerTextview;
        this.constraintLayout = constraintLayout;
        this.fab = fab;
        this.informationLayout = informationLayout;
        this.noLicenseInfo = noLicenseInfo;
        this.scanButton = scanButton;
        this.scannerinput = scannerinput;
        this.scrollLayout = scrollLayout;
        this.ticketUsedWarning = ticketUsedWarning;
        this.topAppBar = topAppBar;
    }

    /**
     * null is accepted and clears the stored view model.
     */
    public abstract void setMainViewModel(@Nullable de.telbezo.eTicketVerification.viewmodel.MainViewModel viewModel);

    /**
     * Returns the reference last stored by setMainViewModel, or null if none was stored or null
     * was passed.
     */
    @Nullable
    public de.telbezo.eTicketVerification.viewmodel.MainViewModel getMainViewModel() {
        return mMainViewModel;
    }

    @NonNull
    public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component held by DataBindingUtil, which may be null.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The component goes to inflateInternal unchanged and may be null.
        return ViewDataBinding.<FragmentMainBinding>inflateInternal(inflater, R.layout.fragment_main, root, attachToRoot, component);
    }

    /**
     * Delegates to the two-argument overload, so the layout is inflated with no parent and not
     * attached.
     */
    @NonNull
    public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // With a null parent and no attach, the root gets no layout params from a parent.
        return ViewDataBinding.<FragmentMainBinding>inflateInternal(inflater, R.layout.fragment_main, null, false, component);
    }

    /**
     * Same as the two-argument bind, using the default component from DataBindingUtil.
     */
    public static FragmentMainBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The base bind returns a ViewDataBinding, which is cast here, so the view's binding must be a
     * FragmentMainBinding.
     */
    @Deprecated
    public static FragmentMainBinding bind(@NonNull View view, @Nullable Object component) {
        // view must be the root of an inflated fragment_main layout.
        return (FragmentMainBinding) bind(component, view, R.layout.fragment_main);
    }
}
