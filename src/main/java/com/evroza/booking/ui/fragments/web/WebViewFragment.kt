package com.evroza.booking.ui.fragments.web

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.ViewModelProvider
import com.evroza.booking.R
import com.evroza.booking.ui.fragments.BaseFragment

class WebViewFragment : BaseFragment() {

    private lateinit var webViewViewModel: WebViewViewModel

    private lateinit var webView: WebView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val view: View = inflater.inflate(R.layout.webview_fragment, container, false)

        webViewViewModel = ViewModelProvider(this)[WebViewViewModel::class.java]

        webView = view.findViewById(R.id.webview)
        webView.webViewClient = MyBrowser()
        webView?.settings?.loadsImagesAutomatically = true
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webChromeClient = WebChromeClient()
        webView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        // Tied to the view lifecycle, so updates stop once the view is destroyed and this WebView
        // is no longer touched.
        webViewViewModel.webCommunicator().observe(viewLifecycleOwner) { webview ->
            when (webview) {
                is WebViewViewModel.WebViewState.LoadWebViewPage -> {
                    loadWebView(webview.path)
                }

                WebViewViewModel.WebViewState.CallNextMedia -> {
                    callNextMedia()
                }
            }
        }

        // Runs on every view creation; the result arrives through the observer above, either a
        // page to load or a skip to the next item.
        webViewViewModel.processMedia(this.content)

        return view
    }

    private fun loadWebView(path: String) {
        webView.loadUrl(path)
    }

    private fun callNextMedia() {
        // With no playlist controller this call does nothing.
        playlistController?.nextMedia(this.currentPlaylist())
    }

    override fun onDestroyView() {
        // Release the WebView before the base class tears down the view; it must not be used
        // afterwards.
        webView.clearHistory()
        webView.destroy()

        super.onDestroyView()
    }

    // Keeps every navigation inside this WebView instead of handing it to an external browser.
    private class MyBrowser : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            view.loadUrl(url)
            return true
        }
    }

}
