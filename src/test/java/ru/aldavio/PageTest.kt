/*
 * Exercises the portal page's WebView clients through their callbacks. It covers the loading
 * overlay, pull-to-refresh, how each link is routed, the file chooser with its photo and gallery
 * branches, and downloads. Each file-chooser case is opened through showFileChooser and answered
 * through activity results. Received records what the page would get, so the test can check the
 * value handed back and that the callback was answered once per chooser.
 */
package ru.aldavio

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.widget.ImageView

import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun loaderShowsUntilProgressReaches100() {
        val portal = Portal()
        val root = portal.page.requireView() as ViewGroup
        // The loader is the page root's last child, laid over the WebView; it holds an ImageView.
        val loader = root.getChildAt(root.childCount - 1)
        assertNotNull(Portal.find(loader, ImageView::class.java))
        val chrome = shadowOf(portal.webView).webChromeClient
        // At 60 the loader stays up; only progress 100 hides it.
        chrome.onProgressChanged(portal.webView, 60)
        assertTrue(loader.isShown)
        chrome.onProgressChanged(portal.webView, 100)
        assertEquals(View.GONE, loader.visibility)
    }

    @Test
    fun pullToRefreshReloadsUntilThePageFinishes() {
        val portal = Portal()
        val refresh = Portal.find(portal.page.requireView(), SwipeRefreshLayout::class.java)!!
        // What a pull does: the spinner turns and the layout's listener is told.
        refresh.isRefreshing = true
        // mListener is private in SwipeRefreshLayout, so reflection fetches the refresh listener
        // the page installed.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(refresh) as SwipeRefreshLayout.OnRefreshListener
        listener.onRefresh()
        assertEquals(1, shadowOf(portal.webView).reloadInvocations)
        // Finishing a page load is what stops the spinner, not the reload call itself.
        shadowOf(portal.webView).webViewClient.onPageFinished(portal.webView, "https://app.portal.example")
        assertFalse(refresh.isRefreshing)
    }

    @Test
    fun linksAreRouted() {
        val portal = Portal()
        val client = shadowOf(portal.webView).webViewClient
        val started = shadowOf(portal.activity)
        fun open(url: String) = client.shouldOverrideUrlLoading(portal.webView, request(url))

        // A tel: link is always consumed (true). Without CALL_PHONE, startActionCall asks for it
        // with request code 2, the value this test expects of permissionCallsRequestCode.
        assertTrue(open("tel:+70001112233"))
        val asked = started.lastRequestedPermission
        assertEquals(2, asked.requestCode)
        assertEquals(Manifest.permission.CALL_PHONE, asked.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        // Once granted, the same link starts an ACTION_CALL with the tel: url as data.
        assertTrue(open("tel:+70001112233"))
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_CALL, it.action)
            assertEquals("tel:+70001112233", it.dataString)
        }

        // A fake app registered for the bank scheme lets the intent: url below resolve to it.
        val bankApp = ComponentName("com.bank", "com.bank.Pay")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(bankApp)
            addIntentFilterForActivity(bankApp, IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("bank")
            })
        }
        assertTrue(open("intent://pay/1#Intent;scheme=bank;package=com.bank;end"))
        assertEquals("bank://pay/1", started.nextStartedActivity.dataString)
        assertTrue(open("intent://x#Intent;scheme=nobody;S.browser_fallback_url=https%3A%2F%2Fshop.example%2F;end"))
        assertEquals("https://shop.example/", started.nextStartedActivity.dataString)

        // Without ;end the intent: url cannot be parsed, and a toast reports it; the clear keeps
        // any leftover start out of later checks.
        open("intent://x#Intent;S.t=unterminated")
        assertEquals(app.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast())
        started.clearNextStartedActivities()

        // The portal's own host returns false so the WebView loads it itself; any other http(s)
        // host is handed out as ACTION_VIEW and returns true.
        assertFalse(open("https://app.portal.example/orders"))
        assertNull(started.nextStartedActivity)
        assertTrue(open("https://news.example/a"))
        started.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://news.example/a", it.dataString)
        }

        // From here on no app handles what is started outside.
        shadowOf(app).checkActivities(true)
        assertTrue(open("nobody:x"))
        assertTrue(open("intent://x#Intent;S.t=unterminated"))
    }

    @Test
    fun galleryHandsThePickedFileToThePage() {
        val portal = Portal()
        val picked = Received()
        showFileChooser(portal, picked, capture = true, accept = "image/*")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // With capture enabled, the chooser first asks via a dialog; item 0 is the photo choice,
        // item 1 the file pick.
        assertEquals(app.getString(R.string.take_photo), dialog.listView.adapter.getItem(0))
        dialog.listView.performItemClick(null, 1, 1)
        // The pick is wrapped in ACTION_CHOOSER, with the GET_CONTENT request and its accept type
        // carried as EXTRA_INTENT.
        val chooser = shadowOf(portal.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val getContent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.action)
        assertEquals("image/*", getContent.type)
        val file = Uri.parse("content://media/images/7")
        // A successful result's data Uri is handed to the page as a one-element array.
        shadowOf(portal.activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertEquals(listOf(file), picked.value)

        // With capture off, the chooser is started at once with no dialog. A cancelled result
        // still answers the callback with null, hence the second call.
        showFileChooser(portal, picked, capture = false, accept = "")
        shadowOf(portal.activity).apply { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null) }
        assertTrue(picked.calls == 2 && picked.value == null)
    }

    @Test
    fun photoIsShotIntoTheProviderFile() {
        val portal = Portal()
        val camera = ComponentName("com.camera", "com.camera.Shoot")
        // Registering a camera app lets ACTION_IMAGE_CAPTURE resolve, so the photo branch can
        // start it.
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(camera)
            addIntentFilterForActivity(camera, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
            })
        }
        val photo = Received()
        showFileChooser(portal, photo, capture = true, accept = "image/*")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // Taking a photo first needs the camera permission; the capture intent is started only
        // after it is granted.
        portal.answerCamera(PackageManager.PERMISSION_GRANTED)
        val capture = shadowOf(portal.activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        @Suppress("DEPRECATION")
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The output Uri comes from the app's own authority, so the camera app writes into a file
        // the app provides.
        assertEquals("ru.aldavio", output.authority)
        // The camera returns no data, so the page receives the Uri passed as EXTRA_OUTPUT.
        shadowOf(portal.activity).receiveResult(capture, Activity.RESULT_OK, null)
        assertEquals(listOf(output), photo.value)
    }

    @Test
    fun dismissedChoiceOrDeniedCameraHandsThePageNull() {
        val portal = Portal()
        val answered = Received()
        showFileChooser(portal, answered, capture = true, accept = "image/*")
        // Cancelling the dialog must still answer the page, here with null.
        ShadowDialog.getLatestDialog().cancel()
        portal.idle()
        assertTrue(answered.calls == 1 && answered.value == null)

        showFileChooser(portal, answered, capture = true, accept = "image/*")
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // A denied camera shows the permission_camera toast and answers the page with null.
        portal.answerCamera(PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.permission_camera), ShadowToast.getTextOfLatestToast())
        assertTrue(answered.calls == 2 && answered.value == null)
    }

    @Test
    fun downloadIsEnqueuedWithThePageCookie() {
        val portal = Portal()
        val url = "https://app.portal.example/files/report.pdf"
        // The session cookie for the file's url must travel with the download, as a cookie header.
        CookieManager.getInstance().setCookie(url, "session=42")
        shadowOf(portal.webView).downloadListener.onDownloadStart(
            url, "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10
        )
        portal.idle()
        val downloads = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val request = shadowOf(downloads.getRequest(0))
        // Title and destination file name come from the filename in the Content-Disposition
        // header, and the file is saved under Download.
        assertEquals("report.pdf", request.title)
        assertTrue(request.requestHeaders.any { it.first == "cookie" && it.second.contains("session=42") })
        assertTrue(request.destination.toString().endsWith("Download/report.pdf"))
        assertEquals(app.getString(R.string.downloading) + " report.pdf...", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Keeps the last value as a list (null stays null) and counts calls, so tests can tell
     * "answered with null" from "never answered".
     */
    private class Received : ValueCallback<Array<Uri>> {
        var value: List<Uri>? = null
        var calls = 0
        override fun onReceiveValue(value: Array<Uri>?) {
            this.value = value?.toList()
            calls++
        }
    }

    private fun showFileChooser(portal: Portal, callback: Received, capture: Boolean, accept: String) {
        // Minimal params: one accept type and the capture flag, which together choose between the
        // dialog and the direct chooser; createIntent supplies the GET_CONTENT request.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        shadowOf(portal.webView).webChromeClient.onShowFileChooser(portal.webView, callback, params)
        // Idling lets the dialog or the started activity appear before the caller inspects it.
        portal.idle()
    }

    /**
     * A main-frame GET with a gesture and no headers, enough for shouldOverrideUrlLoading to route
     * by url.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

}
