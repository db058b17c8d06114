/*
 * Runnable that hides the advertise view in the main fragment binding, collapsing it with GONE.
 */
package de.telbezo.eTicketVerification.fragments

import android.view.View
import de.telbezo.eTicketVerification.databinding.FragmentMainBinding

internal class HideAdvertiseRunnable(private val viewBinding: FragmentMainBinding) : Runnable {
    override fun run() {
        viewBinding.advertiseshow.visibility = View.GONE
    }
}
