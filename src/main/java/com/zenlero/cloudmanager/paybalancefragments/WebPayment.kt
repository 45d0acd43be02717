/*
 * Shows the payment page in a WebView and closes the host PayBalanceActivity with a result code
 * once navigation reaches a success or failure page. The url field must be set before the view is
 * created, because onViewCreated loads it.
 */
package com.zenlero.cloudmanager.paybalancefragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import com.zenlero.cloudmanager.PayBalanceActivity
import com.zenlero.cloudmanager.R

class WebPayment : Fragment() {
    private val TAG = WebPayment::class.qualifiedName

    var url: String = ""

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.web_payment_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadPayment(url)
    }

    /**
     * Clears the WebView cache, loads the URL with JavaScript enabled, and installs a client that
     * inspects each redirect.
     */
    fun loadPayment(url: String) {
        requireView().findViewById<WebView>(R.id.web_view).clearCache(true)
        requireView().findViewById<WebView>(R.id.web_view).loadUrl(url)
        requireView().findViewById<WebView>(R.id.web_view).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.web_view).webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                Log.e(TAG, "redirected = $url")
                // Matching finds the marker anywhere in the URL. The success page sets result 18
                // and the failure page sets 19, and both finish the activity and return false so
                // the WebView handles that page itself.
                if (url.indexOf("chargeInMobileSuccessPage") >= 0) {
                    val activity: PayBalanceActivity? = getActivity() as PayBalanceActivity?
                    activity?.setResult(18)
                    activity?.finish()
                } else if (url.indexOf("chargeInMobileFailurePage") >= 0) {
                    val activity: PayBalanceActivity? = getActivity() as PayBalanceActivity?
                    activity?.setResult(19)
                    activity?.finish()
                } else {
                    // Any other URL is loaded in this same WebView, and returning true tells it
                    // the navigation was handled here.
                    requireView().findViewById<WebView>(R.id.web_view)?.loadUrl(url)
                    return true
                }
                return false
            }
        }
    }
}
