/*
 * Inflates the shared privacy layout, configures its WebView and loads one fixed wiki page. It
 * returns the inflated root for the fragment manager to attach.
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

class UsageFragment : Fragment() {

    private lateinit var viewBinding : FragmentPrivacyBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_privacy, container, false)

        viewBinding.webview.webViewClient = CustomWebViewClient()
        viewBinding.webview.settings.javaScriptEnabled = true
        // These are set before loadUrl so the page's first load runs with JavaScript and DOM
        // storage available.
        viewBinding.webview.settings.domStorageEnabled = true

        viewBinding.webview.loadUrl("https://wiki.example/spaces/DDDKA/pages/513867777/Bedienungshinweise")

        return viewBinding.root
    }

}
