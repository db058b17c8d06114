/*
 * Shows a remote legal page inside a WebView. JavaScript is turned on, and page navigation goes
 * through CustomWebViewClient. The page is requested again each time the view is created, because
 * every call inflates a new WebView.
 */
package de.telbezo.eTicketVerification.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment

import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.databinding.FragmentPrivacyBinding
import de.telbezo.eTicketVerification.util.CustomWebViewClient

class ImpressumFragment : Fragment() {

    private lateinit var viewBinding: FragmentPrivacyBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        viewBinding = DataBindingUtil.inflate(
            inflater,
            R.layout.fragment_privacy, container, false
        )

        // The client is set before loadUrl so that the very first load is already handled by it
        // and not by the default behaviour.
        viewBinding.webview.webViewClient = CustomWebViewClient()
        viewBinding.webview.settings.javaScriptEnabled = true
        viewBinding.webview.loadUrl("https://ticketvendor.example/impressum/")

        return viewBinding.root
    }
}
