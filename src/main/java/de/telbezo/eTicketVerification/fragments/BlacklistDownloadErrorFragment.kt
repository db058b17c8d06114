/*
 * Builds a plain alert showing the blacklist download error text, with an Ok button that only
 * closes the dialog.
 */
package de.telbezo.eTicketVerification.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import de.telbezo.eTicketVerification.R

class BlacklistDownloadErrorFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.blacklist_download_error))
            .setPositiveButton("Ok") { _, _ -> }
            .create()
    }

    companion object {
        /**
         * Fixed tag string kept in the companion so it can be read without an instance.
         */
        const val Tag = "BlacklistDownloadErrorDialog"
    }
}
