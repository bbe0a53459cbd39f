/*
 * Calls the portal's JavaScript bridge as the page would and checks the native effects. These are
 * the QR scanner screen and the callback it invokes, bar colours chosen from the isDark cookie,
 * the cookie flush and the pull-to-refresh switch. Two shadows expose what the tests must reach:
 * the camera last opened, to feed it frames, and a cookie store that counts flushes.
 */
package ru.aldavio

import android.content.pm.PackageManager
import android.view.View
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
import android.webkit.CookieManager

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.budiyev.android.codescanner.CodeScanner

import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.Code128Writer

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import ru.aldavio.activity.QRScannerActivity

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostShadows.OpenedCamera::class, HostShadows.FlushedCookies::class])
class BridgeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Fetches the object registered under "AndroidBridge", so calls pass through the same
     * JavascriptInterface wrapper the page uses.
     */
    private val Portal.bridge get() = shadowOf(webView).getJavascriptInterface("AndroidBridge") as JSAndroidBridge

    private fun Portal.scanners() = activity.supportFragmentManager.fragments.filterIsInstance<QRScannerActivity>()

    @Test
    fun scannedBarcodeGoesToThePageCallback() {
        val portal = Portal()
        portal.bridge.startOneshotQRScanning("cb")
        portal.idle()
        assertEquals(1, portal.scanners().size)
        assertEquals(View.GONE, portal.pageContainer.visibility)
        // Granting the camera lets the scanner open it, which the OpenedCamera shadow records in
        // last.
        portal.answerCamera(PackageManager.PERMISSION_GRANTED)

        shadowOf(HostShadows.OpenedCamera.last).invokePreviewCallback(frameShowing("PARTNER-42"))
        portal.idle()
        // The decoded text reaches the function the page named, passed as a quoted string
        // argument, and the scanner screen leaves.
        assertEquals("cb(\"PARTNER-42\")", shadowOf(portal.webView).lastEvaluatedJavascript)
        assertTrue(portal.scanners().isEmpty())
        assertEquals(View.VISIBLE, portal.pageContainer.visibility)

        // Permission already granted: an error without a cause is only logged, and the camera
        // comes back after a pause.
        portal.bridge.startOneshotQRScanning("again")
        portal.idle()
        // codeScanner is private, so reflection is the only way to reach its error callback.
        val scanner = QRScannerActivity::class.java.getDeclaredField("codeScanner")
            .apply { isAccessible = true }.get(portal.scanners().single()) as CodeScanner
        scanner.errorCallback!!.onError(RuntimeException("Camera is busy"))
        // Pausing and resuming makes the scanner open a camera again, so last is read only after
        // this.
        portal.controller.pause().resume()
        shadowOf(HostShadows.OpenedCamera.last).invokePreviewCallback(frameShowing("PARTNER-43"))
        portal.idle()
        assertEquals("again(\"PARTNER-43\")", shadowOf(portal.webView).lastEvaluatedJavascript)
    }

    @Test
    fun deniedCameraClosesTheScanner() {
        val portal = Portal()
        portal.bridge.startOneshotQRScanning("cb")
        portal.idle()
        portal.answerCamera(PackageManager.PERMISSION_DENIED)
        assertTrue(portal.scanners().isEmpty())
        assertEquals(View.VISIBLE, portal.pageContainer.visibility)
    }

    /** A camera preview frame (NV21, 640x480) showing a CODE_128 barcode. */
    private fun frameShowing(text: String): ByteArray {
        val width = 640
        val height = 480
        val bars = Code128Writer().encode(text, BarcodeFormat.CODE_128, 600, 200)
        // NV21 at 640×480 is a 307200-byte luminance plane followed by 153600 chroma bytes.
        // 128.toByte() is 0x80, the neutral chroma value, so the frame carries no colour.
        val frame = ByteArray(width * height * 3 / 2) { 128.toByte() }
        for (y in 0 until height) for (x in 0 until width) {
            // The 600×200 barcode is centred: (640 − 600) / 2 = 20 and (480 − 200) / 2 = 140 are
            // its left and top offsets.
            val black = x in 20 until 620 && y in 140 until 340 && bars[x - 20, y - 140]
            // Only the luminance plane is written: bars get 0 and the rest 255.toByte(), which is
            // 0xFF white. The scanner reads frames using the camera's reported preview size, so
            // this layout assumes that size is 640 by 480.
            frame[y * width + x] = if (black) 0 else 255.toByte()
        }
        return frame
    }

    @Test
    fun themeFollowsThePortalCookie() {
        val portal = Portal()
        val window = portal.activity.window
        // updateTheme reads isDark from the cookie store for the portal origin; isDark=1 selects
        // the dark header colour.
        CookieManager.getInstance().setCookie("https://app.portal.example", "isDark=1")
        portal.bridge.updateTheme()
        portal.idle()
        assertEquals(app.getColor(R.color.headerDark), window.statusBarColor)
        assertEquals(app.getColor(R.color.headerDark), window.navigationBarColor)
        // Mask of both light-appearance flags: cleared means light icons on the dark bars, set
        // means dark icons on the light header colour.
        val light = APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS
        assertEquals(0, window.insetsController!!.systemBarsAppearance and light)

        CookieManager.getInstance().removeAllCookies(null)
        portal.bridge.updateTheme()
        portal.idle()
        assertEquals(app.getColor(R.color.header), window.statusBarColor)
        assertEquals(app.getColor(R.color.header), window.navigationBarColor)
        assertEquals(light, window.insetsController!!.systemBarsAppearance and light)
    }

    @Test
    fun cookiesFlushAndPullToRefreshToggles() {
        val portal = Portal()
        // The flush counter is static, so the check compares with the count read before the call
        // rather than with 1.
        val flushes = HostShadows.FlushedCookies.flushes
        portal.bridge.flushCookies()
        assertEquals(flushes + 1, HostShadows.FlushedCookies.flushes)

        // toggleSwipeRefresher acts on the SwipeRefreshLayout inside the portal page's view.
        val refresh = Portal.find(portal.page.requireView(), SwipeRefreshLayout::class.java)!!
        portal.bridge.toggleSwipeRefresher(false)
        assertFalse(refresh.isEnabled)
        portal.bridge.toggleSwipeRefresher(true)
        assertTrue(refresh.isEnabled)
    }
}
