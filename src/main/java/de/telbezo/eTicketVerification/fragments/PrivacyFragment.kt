/*
 * Shows the privacy policy: onCreateView inflates the data-binding layout, stores it in the
 * lateinit field and loads the bundled HTML asset into its WebView.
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

class PrivacyFragment : Fragment() {
    /**
     * Assigned in onCreateView, so accessing it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var viewBinding: FragmentPrivacyBinding

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewBinding = DataBindingUtil.inflate(
        inflater, R.layout.fragment_privacy, container, false)

        viewBinding.webview.loadUrl("file:///android_asset/privacy_policy.html")

        return viewBinding.root
    }
}
