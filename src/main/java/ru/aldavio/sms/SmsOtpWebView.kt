/*
 * Fills one page input, chosen by CSS selector, with a code by running a script in the WebView.
 * Nothing happens when the WebView is null or no element matches.
 */
package ru.aldavio.sms

import android.webkit.WebView
import org.json.JSONObject

object SmsOtpWebView {
    fun applyOtpToField(webView: WebView?, cssSelector: String, code: String) {
        webView ?: return
        // Quoted as JS string literals so the values cannot break out of the script
        val selectorLiteral = JSONObject.quote(cssSelector)
        val codeLiteral = JSONObject.quote(code)
        // Setting the value from script fires no DOM event, so a change event is dispatched for
        // page listeners. The script's result is ignored.
        webView.evaluateJavascript(
            """
            (() => {
                const input = document.querySelector($selectorLiteral)

                if (input) {
                    input.value = $codeLiteral
                    input.dispatchEvent(new Event('change'))
                }
            })();
            """.trimIndent(),
            null
        )
    }
}
