/*
 * Lists the validated tickets read from the local ticket database, or shows a placeholder message
 * when none are stored. The list is read once, in onCreateView, so tickets validated later appear
 * only when the view is created again.
 */
package de.telbezo.eTicketVerification.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.database.TicketDatabase
import de.telbezo.eTicketVerification.databinding.FragmentValidationHistoryBinding
import de.telbezo.eTicketVerification.fragments.adapter.ValidationHistoryAdapter

class ValidationHistoryFragment : Fragment() {

    private lateinit var viewBinding : FragmentValidationHistoryBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_validation_history, container, false)

        // Without a layout manager the RecyclerView lays out no items; this one stacks entries
        // vertically.
        viewBinding.validationEntries.layoutManager = LinearLayoutManager(requireContext())

        val db = TicketDatabase(requireContext())
        val validatedTickets = db.TicketDao().getAllTickets()

        // With no tickets, no adapter is attached, so the list stays empty and only the
        // placeholder view is visible.
        if (validatedTickets.isEmpty()) {
            viewBinding.noTicketsValidatedYet.visibility = View.VISIBLE
        } else {
            viewBinding.validationEntries.adapter = ValidationHistoryAdapter(validatedTickets)
        }

        return viewBinding.root
    }

}
