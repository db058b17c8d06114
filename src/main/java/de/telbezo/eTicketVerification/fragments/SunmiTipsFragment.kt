/*
 * Displays a fixed wiki page in a WebView, reusing the privacy screen's layout and binding. Its
 * only setup is the client, JavaScript and DOM storage, all applied before the page is loaded.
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

class SunmiTipsFragment : Fragment() {

    private lateinit var viewBinding : FragmentPrivacyBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The reused layout must keep a WebView with id webview, because the lines below configure
        // it through the binding.
        viewBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_privacy, container, false)

        viewBinding.webview.webViewClient = CustomWebViewClient()
        viewBinding.webview.settings.javaScriptEnabled = true
        viewBinding.webview.settings.domStorageEnabled = true

        viewBinding.webview.loadUrl("https://wiki.example/spaces/DDDKA/pages/529825793/Hinweise+f+r+das+Sunmi-Ger+t+mit+Scanner")

        return viewBinding.root
    }

}
