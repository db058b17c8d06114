/*
 * Holds typed references to the two views of the validation history layout, the placeholder text
 * and the entries list, which a concrete subclass passes into the constructor. It offers no
 * inflate or bind helpers.
 */
package de.telbezo.eTicketVerification.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Binding for fragment_validation_history: the placeholder text and the list, no variables.
 */
public abstract class FragmentValidationHistoryBinding extends ViewDataBinding {
    @NonNull
    public final TextView noTicketsValidatedYet;
    @NonNull
    public final RecyclerView validationEntries;

    protected FragmentValidationHistoryBinding(Object _bindingComponent, View _root, int _localFieldCount
            , TextView noTicketsValidatedYet, RecyclerView validationEntries) {
        super(_bindingComponent, _root, _localFieldCount);
        this.noTicketsValidatedYet = noTicketsValidatedYet;
        this.validationEntries = validationEntries;
    }
}
