/*
 * Defines a java.security.Provider named AirID, version 1, info "airid", which also holds the
 * given Android Context for later retrieval.
 */
package de.lanbera.airiddriverandroid.provider;

import android.content.Context;

import java.security.Provider;

public class AirIdProvider extends Provider {

    private final Context context;

    public AirIdProvider(Context context) {
        super("AirID", 1, "airid");
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
