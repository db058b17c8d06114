/*
 * Shows one fixed wiki page in the fragment's WebView. onCreateView inflates the layout, sets the
 * WebView's client and settings, starts loading the page, and returns the root.
 */
package de.telbezo.eTicketVerification.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import de.telbezo.eTicketVerification.R
import de.telbezo.eTicketVerification.databinding.FragmentSunmiAdBinding
import de.telbezo.eTicketVerification.util.CustomWebViewClient

class SunmiAdFragment : Fragment() {

    private lateinit var viewBinding : FragmentSunmiAdBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned root to the
        // container itself.
        viewBinding = DataBindingUtil.inflate(inflater, R.layout.fragment_sunmi_ad, container, false)

        viewBinding.webview.webViewClient = CustomWebViewClient()
        // Both settings are applied before loadUrl, so the first load already runs scripts and can
        // use DOM storage.
        viewBinding.webview.settings.javaScriptEnabled = true
        viewBinding.webview.settings.domStorageEnabled = true

        viewBinding.webview.loadUrl("https://wiki.example/spaces/DT/pages/540016641/Sonderangebot+Sunmi+V2s+als+Kontrollger+t+von+Deutschlandtickets")

        return viewBinding.root
    }

}
