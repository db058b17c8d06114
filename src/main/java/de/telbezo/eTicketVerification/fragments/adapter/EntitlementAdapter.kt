/*
 * Fills one RecyclerView card per ticket entitlement with the check result and the ticket's
 * details. onCreateViewHolder inflates the card layout and the ViewHolder binds it once.
 * onBindViewHolder then picks the validity to show, sets the status text, color and icon, and
 * hands the date fields to fillValidityPeriodFields. It then fills the name, birthday, issue date,
 * issuer, product, price, route and ticket ID. Passenger names from VDV barcodes pass through
 * replaceNumbers first. Because holders are reused, each optional field is either filled and made
 * visible or hidden on every bind.
 */
package de.telbezo.eTicketVerification.fragments.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.databinding.ItemCardviewEntitlementBinding
import de.telbezo.eTicketVerification.parse.datatypes.ETicketData
import de.telbezo.eTicketVerification.parse.datatypes.ParsedEntitlement
import de.telbezo.eTicketVerification.parse.datatypes.ValidityLevel
import de.telbezo.eTicketVerification.util.DateFormats
import de.telbezo.eTicketVerification.util.validityToText
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Shows one card per entry of eTicketData.entitlements. A ticketValidityLevel other than VALID applies
 * to every card and replaces each entitlement's own level.
 */
class EntitlementAdapter(
    private val eTicketData: ETicketData,
    private val invalidityReason: String?,
    private val ticketValidityLevel: ValidityLevel
) :
    RecyclerView.Adapter<EntitlementAdapter.ViewHolder>() {

    /**
     * Binding the view once here lets every later bind reach the card's views through viewBinding
     * without looking them up again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val viewBinding = ItemCardviewEntitlementBinding.bind(view)
    }

    /**
     * Inflating with attachToRoot false leaves adding the card to the parent to the RecyclerView,
     * while the parent still supplies the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // create a new view
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_cardview_entitlement, parent, false)

        return ViewHolder(adapterLayout)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Get the context using the view directly
        val context = holder.viewBinding.entitlementView.context
        // position runs over 0 until entitlements.size, matching getItemCount. An entry that is
        // not a ParsedEntitlement skips the whole block below, so the reused card keeps whatever
        // an earlier bind put into it.
        val parsedEntitlement = eTicketData.entitlements[position]

        // _limit_ typings to 'ParsedEntitlement'
        if (parsedEntitlement is ParsedEntitlement) {

            // A ticket-wide problem wins over the entitlement's own result. For example,
            // ticketValidityLevel = DOUBLE_SCAN with an entitlement level of VALID shows DOUBLE_SCAN.
            // Only a ticket-wide VALID lets the entitlement's level through.
            val validity =
                if (ticketValidityLevel != ValidityLevel.VALID) ticketValidityLevel else parsedEntitlement.entitlementValidityLevel

            // Every branch sets the status text, its color and the icon, so a reused card carries
            // no status from an earlier bind. The colors group the levels: colorPrimary for VALID;
            // warning for NO_VALID_DATE_FOUND, DOUBLE_SCAN and TEST_TICKET; and error for all
            // others, including the else branch.
            when (validity) {
                // check results
                ValidityLevel.VALID -> {
                    holder.viewBinding.ticketValidity.text = validity.validityToText()
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_verified)
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.colorPrimary
                        )
                    )
                }

                ValidityLevel.NOT_VALID_ANYMORE -> {
                    holder.viewBinding.ticketValidity.text = validity.validityToText()
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_error)
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.error
                        )
                    )

                }

                ValidityLevel.NOT_VALID_YET -> {
                    holder.viewBinding.ticketValidity.text = validity.validityToText()
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_error)
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.error
                        )
                    )
                }

                ValidityLevel.INVALID -> {
                    holder.viewBinding.ticketValidity.text = validity.validityToText()
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.error
                        )
                    )
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_error)

                }

                ValidityLevel.NO_VALID_DATE_FOUND -> {
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_warning)
                    holder.viewBinding.ticketValidity.text = validity.validityToText()
                    // These GONE settings, like the ones in DOUBLE_SCAN, are overridden by
                    // fillValidityPeriodFields. It runs after this when and decides the from/to
                    // visibility from validFrom alone.
                    holder.viewBinding.ticketValidFrom.visibility = View.GONE // warning
                    holder.viewBinding.ticketValidTo.visibility = View.GONE // warning
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.warning
                        )
                    )
                }

                ValidityLevel.DOUBLE_SCAN -> {
                    // warning
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_warning)
                    holder.viewBinding.ticketValidity.text = validity.validityToText()
                    holder.viewBinding.ticketValidFrom.visibility = View.GONE
                    holder.viewBinding.ticketValidTo.visibility = View.GONE
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.warning
                        )
                    )
                }

                ValidityLevel.TEST_TICKET -> {
                    holder.viewBinding.ticketValidity.text = validity.validityToText()
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_warning)
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.warning
                        )
                    )
                }

                ValidityLevel.BLACKLISTED_APPLICATION -> {
                    holder.viewBinding.ticketValidity.text = validity.validityToText()
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_error)
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.error
                        )
                    )
                }

                ValidityLevel.BLACKLISTED -> {
                    holder.viewBinding.ticketValidity.text = validity.validityToText()
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_error)
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.error
                        )
                    )
                }

                ValidityLevel.NO_GERMAN_TICKET -> {
                    holder.viewBinding.ticketValidity.text = validity.validityToText()
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_error)
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.error
                        )
                    )
                }
                ValidityLevel.MOTICSERROR -> {
                    holder.viewBinding.ticketValidity.text = validity.validityToText()
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.error
                        )
                    )
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_error)
                }
                ValidityLevel.PASSENGERNAMEMISSING -> {
                    holder.viewBinding.ticketValidity.text = validity.validityToText()
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.error
                        )
                    )
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_error)
                }

                else -> {
                    // Uses a fixed string resource instead of validityToText for any level not
                    // listed above.
                    holder.viewBinding.ticketValidity.text = context.getString(R.string.unexpected_error)
                    holder.viewBinding.ticketValidity.setTextColor(
                        ContextCompat.getColor(
                            context,
                            R.color.error
                        )
                    )
                    holder.viewBinding.checkmark.setImageResource(R.drawable.md3_error)
                }
            }

            // fill validity period
            fillValidityPeriodFields(holder, parsedEntitlement, context)

            // fill in remaining data
            var passengerName =
                parsedEntitlement.passengerName.trimStart().replace("@", " ")
            // trimStart and the '@' to space swap run first, so replaceNumbers sees for example
            // '10Mustermann William'. Names from other barcode types come back unchanged.
            passengerName = replaceNumbers(passengerName, parsedEntitlement.barcodeType)
                // A name that is blank after this processing, such as an empty string or only
                // spaces, hides the row.
                if (passengerName.isNotBlank()) {
                  holder.viewBinding.ticketName.visibility = View.VISIBLE
                  holder.viewBinding.ticketName.text =
                      context.getString(R.string.passenger_name_prefix, passengerName)
              } else
                  holder.viewBinding.ticketName.visibility = View.GONE

            // The birthday, like issuingDate below, is optional: a null hides its row instead of
            // being formatted.
            if (parsedEntitlement.passengerBirthday != null) {
                holder.viewBinding.ticketBirhtday.visibility = View.VISIBLE
                holder.viewBinding.ticketBirhtday.text = context.getString(
                    R.string.birthday_prefix,
                    DateFormats.default.format(parsedEntitlement.passengerBirthday)
                )
            } else holder.viewBinding.ticketBirhtday.visibility = View.GONE

            holder.viewBinding.ticketAdditionalInfo.text = parsedEntitlement.additionalInfo

            // The date is formatted with DateFormats.withTime, and any 'T' in that text is shown
            // as a space.
            if (parsedEntitlement.issuingDate != null) {
                holder.viewBinding.issuingDate.visibility = View.VISIBLE
                holder.viewBinding.issuingDate.text =
                    context.getString(
                        R.string.issuingdate_prefix,
                        DateFormats.withTime.format(parsedEntitlement.issuingDate)
                            .replace("T", " ")
                    )
            } else holder.viewBinding.issuingDate.visibility = View.GONE

            // Only the exact empty string hides the issuer; a string made only of spaces is still
            // shown.
            if (parsedEntitlement.issuerName != "") {
                holder.viewBinding.ticketIssuer.visibility = View.VISIBLE
                holder.viewBinding.ticketIssuer.text = parsedEntitlement.issuerName
            } else
                holder.viewBinding.ticketIssuer.visibility = View.GONE

            // The description is appended only when it differs from the ID. For example, productID
            // 'A' with description 'A' gives 'Produkt: A ' with a trailing space.
            if (parsedEntitlement.productID != "") {
                val product =
                    "Produkt: ${parsedEntitlement.productID} ${
                        if(parsedEntitlement.ticketDescription != parsedEntitlement.productID)
                            parsedEntitlement.ticketDescription
                        else ""
                    }"
                holder.viewBinding.product.visibility = View.VISIBLE
                holder.viewBinding.product.text = product
            } else {
                holder.viewBinding.product.visibility = View.GONE
            }

            // A price string longer than three characters wins over the price grade, so '2,50'
            // shows 'Preis: 2,50'. When the price has three or fewer characters, a grade of '3'
            // shows 'Preisstufe: 3', while an empty grade or '0' hides the row.
            if (parsedEntitlement.ticketPrice.length > 3 || (parsedEntitlement.priceGrade.isNotEmpty() && parsedEntitlement.priceGrade != "0")) {
                val price = if (parsedEntitlement.ticketPrice.length > 3) {
                    "Preis: ${parsedEntitlement.ticketPrice}"
                } else {
                    "" + if (parsedEntitlement.priceGrade.isNotEmpty()) {
                        "Preisstufe: ${parsedEntitlement.priceGrade}"
                    } else {
                        ""
                    }
                }
                holder.viewBinding.ticketPrice.visibility = View.VISIBLE
                holder.viewBinding.ticketPrice.text = price
            } else {
                holder.viewBinding.ticketPrice.visibility = View.GONE
            }


            // Location numbers of two characters or fewer, such as '' or '0', hide the row, while
            // '123' shows 'Von: 123'. The same limit applies to zielOrtNr below.
            if (parsedEntitlement.startOrtNr.length > 2) {
                val start = "Von: ${parsedEntitlement.startOrtNr}"
                holder.viewBinding.startLocation.visibility = View.VISIBLE
                holder.viewBinding.startLocation.text = start
            } else {
                holder.viewBinding.startLocation.visibility = View.GONE
            }
            if (parsedEntitlement.zielOrtNr.length > 2) {
                val destination = "Nach: ${parsedEntitlement.zielOrtNr}"
                holder.viewBinding.destinationLocation.visibility = View.VISIBLE
                holder.viewBinding.destinationLocation.text = destination
            } else {
                holder.viewBinding.destinationLocation.visibility = View.GONE
            }

            // The ticket ID is written on every bind, with no change to its visibility.
            holder.viewBinding.ticketId.text =
                context.getString(R.string.ticket_id, parsedEntitlement.ticketId)

        }
    }

    /**
     * Walks every run of one or two digits found in the original name and replaces the first
     * remaining occurrence of that run in the working copy with as many underscores. Underscores
     * are not digits, so earlier replacements are never matched again. A longer run such as '123'
     * is found as '12' and then '3', giving 12 plus 3 underscores. The two-digit limit keeps toInt
     * within 0..99, and '0' simply removes the digit.
     */
    private fun replaceNumbers(passengerName: String, barcodeType: String?): String {
        if (barcodeType == "VDV") {
            // Passenger Names from VDV need to be parsed.
            // They encode the length of a shortened part as a number; each number is replaced by that many underscores.
            // e.g. 10Mustermann@William will be displayed as __________Mustermann William.
            val whitespaceTokensPattern = "(\\d{1,2})".toRegex()
            val tokens = whitespaceTokensPattern.findAll(passengerName)
            var name = passengerName
            tokens.forEach { result ->
                val countWhitespaces = result.groupValues[1].toInt()
                val replacement = "_".repeat(countWhitespaces)
                name = name.replaceFirst(result.value, replacement)
            }
            return name
        } else return passengerName
    }

    /**
     * Sets and shows the from/to dates only when validFrom is non-null and not 01.01.1900.
     * Otherwise it hides both fields.
     */
    private fun fillValidityPeriodFields(
        holder: ViewHolder,
        parsedEntitlement: ParsedEntitlement,
        context: Context
    ) {
        // The comparison date is parsed again on each call as midnight, 01.01.1900, in the
        // device's default time zone. Date equality needs the exact same instant, so validFrom
        // only counts as missing if it matches that instant to the millisecond.
        if (parsedEntitlement.validFrom != null
            && parsedEntitlement.validFrom != SimpleDateFormat(
                "dd.MM.yyyy",
                Locale.GERMANY
            ).parse("01.01.1900")
        ) {

            holder.viewBinding.ticketValidFrom.visibility = View.VISIBLE
            holder.viewBinding.ticketValidTo.visibility = View.VISIBLE

            holder.viewBinding.ticketValidFrom.text =
                context.getString(
                    R.string.from_prefix,
                    DateFormats.humanReadable.format(parsedEntitlement.validFrom)
                )

            // validTo is shown whenever validFrom passes the test above, whatever validTo holds.
            holder.viewBinding.ticketValidTo.text =
                context.getString(
                    R.string.to_prefix,
                    DateFormats.humanReadable.format(parsedEntitlement.validTo)
                )
        } else {
            holder.viewBinding.ticketValidFrom.visibility = View.GONE
            holder.viewBinding.ticketValidTo.visibility = View.GONE
        }
    }

    /**
     * Counts every entitlement, so the count matches the indices that onBindViewHolder reads.
     */
    override fun getItemCount() = eTicketData.entitlements.size
}
