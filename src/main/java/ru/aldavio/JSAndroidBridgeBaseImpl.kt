package ru.aldavio

import android.webkit.JavascriptInterface

/**
 * The object added to the WebView: each method is callable from the page's JavaScript and is
 * handed on to the bridge.
 */
class JSAndroidBridgeBaseImpl(private val bridge: JSAndroidBridge) : JSAndroidBridge {
    @JavascriptInterface
    override fun startOneshotQRScanning(callbackFunName: String) =
        bridge.startOneshotQRScanning(callbackFunName)

    @JavascriptInterface
    override fun updateTheme() = bridge.updateTheme()

    @JavascriptInterface
    override fun flushCookies() = bridge.flushCookies()

    @JavascriptInterface
    override fun toggleSwipeRefresher(enable: Boolean) = bridge.toggleSwipeRefresher(enable)
}
