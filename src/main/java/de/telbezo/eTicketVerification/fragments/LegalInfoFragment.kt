/*
 * Shows a static layout with no logic of its own. Nothing is loaded, bound or listened to after
 * inflation.
 */
package de.telbezo.eTicketVerification.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment

import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.databinding.FragmentImpressumBinding

class LegalInfoFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val viewBinding: FragmentImpressumBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_impressum, container, false
        )

        return viewBinding.root
    }
}
