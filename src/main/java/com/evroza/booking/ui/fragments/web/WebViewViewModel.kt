package com.evroza.booking.ui.fragments.web

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.evroza.booking.model.Content
import com.evroza.booking.util.AppUtils
import kotlinx.coroutines.launch

class WebViewViewModel(application: Application) : AndroidViewModel(application) {

    private val _webViewState = MutableLiveData<WebViewState>()
    fun webCommunicator(): LiveData<WebViewState> = _webViewState

    private val appContext = getApplication<Application>().applicationContext

    sealed class WebViewState {
        data class LoadWebViewPage(val path: String): WebViewState()
        data object CallNextMedia : WebViewState()
    }

    fun processMedia(media: Content) {
        // viewModelScope runs on the main thread, which setting value directly requires.
        viewModelScope.launch {
            // Offline, the item is skipped instead of loaded.
            if (!AppUtils.isNetworkAvailable(appContext)) {
                _webViewState.value = WebViewState.CallNextMedia
            } else {
                // News items ("1") build their URL from the region, e.g. region "uk" gives
                // NEWS_URL_PREFIX + "uk"; any other value uses the item's own url.
                val url = when(media.news) {
                    "1" -> NEWS_URL_PREFIX + media.region
                    else -> media.url
                }

                _webViewState.value = WebViewState.LoadWebViewPage(url)
            }
        }
    }

    companion object {
        const val TAG: String = "WebViewViewModel"
        private const val NEWS_URL_PREFIX: String = "http://signage.example/widgets/apps/bbc-news/"
    }
}
