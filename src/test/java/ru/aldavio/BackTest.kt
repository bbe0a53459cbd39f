/*
 * Drives back presses through the host activity and checks where each one lands. On the portal
 * page, the first press sends an appBack event, the second shows a close warning, and only the
 * third finishes the activity. On a page off the portal, back goes back in the WebView. A scanner
 * screen on top is removed before the portal shows again.
 */
package ru.aldavio

import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

import ru.aldavio.activity.QRScannerActivity

@RunWith(RobolectricTestRunner::class)
class BackTest {
    private fun Portal.back() {
        // Pressing back through the dispatcher reaches the same callbacks a real key press would;
        // idling lets posted work run before asserting.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    @Test
    fun backOnThePortalRaisesAppBackThenWarnsThenCloses() {
        val portal = Portal()
        portal.back()
        assertEquals("document.dispatchEvent(new Event('appBack'))", shadowOf(portal.webView).lastEvaluatedJavascript)
        assertFalse(portal.activity.isFinishing)
        portal.back()
        assertEquals(portal.activity.getString(R.string.back_close), ShadowToast.getTextOfLatestToast())
        assertFalse(portal.activity.isFinishing)
        portal.back()
        assertTrue(portal.activity.isFinishing)
    }

    @Test
    fun backOffThePortalGoesBackInTheWebView() {
        val portal = Portal()
        portal.webView.loadUrl("https://bank.example/pay")
        // Off the portal host, with history faked, the press turns into a WebView goBack rather
        // than an appBack event.
        shadowOf(portal.webView).setCanGoBack(true)
        portal.back()
        assertEquals(1, shadowOf(portal.webView).goBackInvocations)
        assertFalse(portal.activity.isFinishing)
    }

    @Test
    fun backTakesTheScannerOffAndTheLastScreenClosesTheActivity() {
        val portal = Portal()
        // Presenting the scanner hides the container holding the portal, so back has to make it
        // visible again.
        portal.activity.presentFragment(QRScannerActivity.newInstance("scan"))
        val container = portal.pageContainer
        assertEquals(View.GONE, container.visibility)
        portal.back()
        assertTrue(portal.activity.supportFragmentManager.fragments.none { it is QRScannerActivity })
        assertEquals(View.VISIBLE, container.visibility)

        // With only the portal left on the stack, finishing the last screen finishes the activity.
        portal.activity.finishLastFragment()
        assertTrue(portal.activity.isFinishing)
    }

    @Test
    fun recreatedActivityShowsThePortalAgain() {
        val portal = Portal()
        portal.controller.recreate()
        portal.idle()
        assertTrue(portal.page.requireView().isShown)
    }

    @Test
    @Config(qualifiers = "420dpi")
    fun helperRules() {
        // 3 dp at 420 dpi is 3 × 420 / 160 = 7.875, so expecting 7 means the fraction is dropped,
        // not rounded.
        assertEquals(7, ViewUtils.dpToPx(RuntimeEnvironment.getApplication().resources, 3))
        assertEquals("777sim:pay", QRScannerActivity.createQrScannerResultKey("pay"))
    }
}
