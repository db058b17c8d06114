/*
 * Shows the state of the locally stored blacklist and lets the user start a manual update. When
 * the view is created, the fragment reads the stored blacklist date, counts the database rows in a
 * coroutine, and wires the download button. The button's enabled state depends on a running-update
 * flag kept in the activity-scoped MainViewModel, which other screens of the same activity also
 * see. The button is always disabled first and enabled again only when no update is running.
 */
package de.telbezo.eTicketVerification.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import de.telbezo.eTicket.creation.database.downloadhandler.downloadAndSaveLatestBlacklist
import de.telbezo.eTicket.creation.database.downloadhandler.getCurrentBlackListDate
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.database.BlacklistDatabase
import de.telbezo.eTicketVerification.databinding.FragmentBlacklistBinding
import de.telbezo.eTicketVerification.util.DateFormats
import de.telbezo.eTicketVerification.viewmodel.MainViewModel

import java.text.DecimalFormat

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BlacklistInfoFragment : Fragment() {

    private lateinit var viewBinding: FragmentBlacklistBinding
    private lateinit var viewModel: MainViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_blacklist, container, false
        )

        // Scoped to the activity, so the view model and its update flag outlive this fragment's
        // view and are shared with other fragments of that activity.
        viewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]

        val currentBlackListDate = getCurrentBlackListDate(requireContext())
        // A null date means no blacklist has been stored yet, so a fixed message is shown instead
        // of a formatted date.
        if (currentBlackListDate == null) {
            viewBinding.blacklistDateValue.text =
                requireContext().getString(R.string.blacklist_not_downloaded_yet)
        } else {
            viewBinding.blacklistDateValue.text = DateFormats.humanReadable.format(currentBlackListDate)
        }

        // The same database instance is passed on to the download handler setup below.
        val db = BlacklistDatabase(requireContext())
        val dao = db.BlacklistDao()
        // The pending text shows first. The count then replaces it, grouped by the default locale,
        // e.g. 12345 becomes "12,345" or "12.345". The count is read off the main thread, the views
        // change on it.
        viewBinding.blacklistCountValue.text =
            getString(R.string.blacklist_count_pending)
        viewModel.viewModelScope.launch(Dispatchers.IO) {
            val count = dao.getCount()
            withContext(Dispatchers.Main) {
                viewBinding.blacklistCountValue.text = DecimalFormat("#,###").format(count)
            }
        }

        initManualBlacklistDownloadHandler(db)

        return viewBinding.root
    }

    private fun initManualBlacklistDownloadHandler(db: BlacklistDatabase) {
        // The button starts with the running label and is disabled. If the screen is reopened
        // while an update is in progress, the button therefore stays locked.
        setNotClickable()

        if (!viewModel.blackListUpdateIsRunning) {
            viewBinding.blacklistManualDownloadButton.text = activity?.getString(R.string.blacklist_update_button_label)
            viewBinding.blacklistManualDownloadButton.isClickable = true
            // Each click starts a download and disables the button again at once. Nothing here
            // turns it back on, so it is enabled again only when the view is recreated while no
            // update is running.
            viewBinding.blacklistManualDownloadButton.setOnClickListener {
                downloadAndSaveLatestBlacklist(viewModel, requireContext())
                setNotClickable()
            }
        }
    }

    private fun setNotClickable() {
        viewBinding.blacklistManualDownloadButton.text =
            getString(R.string.blacklist_download_running)
        viewBinding.blacklistManualDownloadButton.isClickable = false
    }
}
