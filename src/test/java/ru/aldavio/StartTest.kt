/*
 * Checks how the host starts: with a WebView package the portal url loads with the expected
 * settings and the bridge registered. Without one, the help page opens outside, the activity
 * finishes, and the error is logged through FileLog.
 */
package ru.aldavio

import android.content.Intent
import android.util.Log
import android.webkit.WebSettings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import ru.aldavio.activity.HostActivity

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun portalOpensInTheWebView() {
        val webView = Portal().webView
        assertEquals("https://app.portal.example", shadowOf(webView).lastLoadedUrl)
        // The app appends its own marker and version to the WebView's default user agent.
        assertTrue(webView.settings.userAgentString.endsWith(" App-Partner App-Version/2.2.0"))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidBridge"))
    }

    @Test
    fun withoutWebViewTheHelpPageOpensElsewhere() {
        // Built directly rather than through Portal, so no WebView package is set.
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val help = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals("https://webview-help.example", help.dataString)
        assertTrue(activity.isFinishing)
        // FileLog.e logs under the tag FileLog with the throwable attached.
        assertTrue(ShadowLog.getLogsForTag("FileLog").any { it.type == Log.ERROR && it.throwable != null })
    }
}
