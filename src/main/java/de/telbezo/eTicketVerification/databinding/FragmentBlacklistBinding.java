/*
 * Holds the ten views of fragment_blacklist, covering the blacklist count and date cards, the
 * manual blacklist download and the organisation data download controls. Callers reach labels,
 * values and buttons directly through these final fields.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.databinding.ViewDataBinding;

/**
 * Binding for fragment_blacklist with ten view references and no variables. The parameters follow
 * the order in which FragmentBlacklistBindingImpl passes the views.
 */
public abstract class FragmentBlacklistBinding extends ViewDataBinding {
    /**
     * All fields are marked NonNull and filled once in the constructor.
     */
    @NonNull
    public final TextView blacklistCountLabel;
    @NonNull
    public final TextView blacklistCountValue;
    @NonNull
    public final CardView blacklistDateCard;
    @NonNull
    public final TextView blacklistDateLabel;
    @NonNull
    public final TextView blacklistDateValue;
    @NonNull
    public final CardView blacklistDownloadCard;
    /**
     * Button for starting a blacklist download by hand.
     */
    @NonNull
    public final Button blacklistManualDownloadButton;
    @NonNull
    public final TextView blacklistManualDownloadLabel;
    /**
     * Button for starting the organisation data download.
     */
    @NonNull
    public final Button orgDownloadButton;
    @NonNull
    public final TextView orgManualDownloadLabel;

    /**
     * Each parameter is assigned to the field of the same name, so the argument order from the
     * subclass decides which view lands where.
     */
    protected FragmentBlacklistBinding(Object _bindingComponent, View _root, int _localFieldCount
            , TextView blacklistCountLabel, TextView blacklistCountValue, CardView blacklistDateCard
            , TextView blacklistDateLabel, TextView blacklistDateValue, CardView blacklistDownloadCard
            , Button blacklistManualDownloadButton, TextView blacklistManualDownloadLabel
            , Button orgDownloadButton, TextView orgManualDownloadLabel) {
        super(_bindingComponent, _root, _localFieldCount);
        this.blacklistCountLabel = blacklistCountLabel;
        this.blacklistCountValue = blacklistCountValue;
        this.blacklistDateCard = blacklistDateCard;
        this.blacklistDateLabel = blacklistDateLabel;
        this.blacklistDateValue = blacklistDateValue;
        this.blacklistDownloadCard = blacklistDownloadCard;
        this.blacklistManualDownloadButton = blacklistManualDownloadButton;
        this.blacklistManualDownloadLabel = blacklistManualDownloadLabel;
        this.orgDownloadButton = orgDownloadButton;
        this.orgManualDownloadLabel = orgManualDownloadLabel;
    }
}
