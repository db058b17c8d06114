/*
 * Holds a single Firebase Analytics instance; logEvent does nothing until initialize has been
 * called with a Context.
 */
package de.telbezo.eTicketVerification.util

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

object MyAnalytics {

    private var firebaseAnalytics: FirebaseAnalytics? = null

    fun initialize(context: Context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    fun logEvent(event: String, params: Bundle? = null) {
        firebaseAnalytics?.logEvent(event, params)
    }
}
