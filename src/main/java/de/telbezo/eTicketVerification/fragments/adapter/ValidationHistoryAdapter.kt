/*
 * Lists past ticket checks newest first, one row per check, with a running number, the time, the
 * result, a medium icon and the barcode type. The list is sorted when holders are created, and
 * each bind reads its row's TicketData by position from that sorted list.
 */
package de.telbezo.eTicketVerification.fragments.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.database.entities.TicketData
import de.telbezo.eTicketVerification.databinding.ItemValidationHistoryBinding
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import de.telbezo.eTicketVerification.util.DateFormats

class ValidationHistoryAdapter(
   private var validatedTickets: List<TicketData>
) :
    RecyclerView.Adapter<ValidationHistoryAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val viewBinding = ItemValidationHistoryBinding.bind(view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // create a new view
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_validation_history, parent, false)

       // Sorts the list newest first each time a holder is created. A first bind can only follow a
       // creation, so binds read the sorted order.
       validatedTickets = validatedTickets.sortedByDescending { it.timestamp }

        return ViewHolder(adapterLayout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get the context using the view directly
        val context = holder.viewBinding.historyTicketIndex.context

            // Numbers the rows downward: with 5 tickets, position 0 (the newest) shows 5 and
            // position 4 shows 1.
            holder.viewBinding.historyTicketIndex.text =
            context.getString(R.string.ticket_index, (validatedTickets.size - position).toString())

        holder.viewBinding.historyTicketDate.text = context
            .getString(R.string.validation_history_timestamp,
                DateFormats.humanReadable.format(
                    validatedTickets[position].timestamp
                ))

        holder.viewBinding.historyTicketValidationResult.text = context
            .getString(R.string.validation_history_result,
                getDisplayTextForValidity(validatedTickets[position].ticketvalid))

        // Visibility is reset to VISIBLE first because a reused row may have been made INVISIBLE.
        // INVISIBLE rather than GONE keeps the icon's space in the layout for unknown media.
        holder.viewBinding.barcodeOrChipcardImage.visibility = View.VISIBLE
        when (validatedTickets[position].medium) {
            "BARCODE" -> holder.viewBinding.barcodeOrChipcardImage.setImageResource(R.drawable.barcode_scanner_24)
            "CARD" -> holder.viewBinding.barcodeOrChipcardImage.setImageResource(R.drawable.logo_eticket)
            else -> holder.viewBinding.barcodeOrChipcardImage.visibility = View.INVISIBLE
        }

        holder.viewBinding.historyTicketType.visibility = View.VISIBLE
        if(validatedTickets[position].barcodeType != null) {
            holder.viewBinding.historyTicketType.text = context
                .getString(R.string.validation_history_type, validatedTickets[position].barcodeType)
        } else {
            holder.viewBinding.historyTicketType.visibility = View.INVISIBLE
        }


    }

    /**
     * Maps levels to fixed German labels. Every level not named here, such as DOUBLE_SCAN or
     * NOT_VALID_YET, reads 'Ungültig'.
     */
    private fun getDisplayTextForValidity(validation: ValidityLevel): String = when (validation) {
        ValidityLevel.VALID -> "Gültig"
        ValidityLevel.BLACKLISTED, ValidityLevel.BLACKLISTED_APPLICATION -> "Gesperrt"
        ValidityLevel.TEST_TICKET -> "Test-Ticket"
        else -> "Ungültig"
    }

    override fun getItemCount() = validatedTickets.size
}
