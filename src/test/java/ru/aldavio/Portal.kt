/*
 * Starts the host activity under Robolectric and gives tests handles on the pieces they check: the
 * portal fragment, its WebView and container. It also offers a looper drain and a way to answer
 * the camera prompt. Each getter looks the view up again from the current activity, so handles
 * stay valid after recreation.
 */
package ru.aldavio

import android.Manifest
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

import ru.aldavio.activity.HostActivity

/**
 * The app as Robolectric starts it, with a WebView package present.
 */
class Portal {
    val controller: ActivityController<HostActivity>

    init {
        // Without a current WebView package the host takes the no-WebView path, as StartTest
        // shows, so this must run before the activity is built.
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "webview" })
        // setup() drives the activity through create, start and resume.
        controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    }

    val activity: HostActivity get() = controller.get()

    val page: SimWebViewActivity
        get() = activity.supportFragmentManager.fragments.filterIsInstance<SimWebViewActivity>().single()

    val webView: WebView get() = find(page.requireView(), WebView::class.java)!!

    /** The stack container that holds the portal. */
    val pageContainer: View get() = page.requireView().parent as View

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Answers the camera permission request as the user would. */
    fun answerCamera(result: Int) {
        // Permissions are granted at application level before the result is delivered, so later
        // checkSelfPermission calls agree with the answer given.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions.single())
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(result))
        idle()
    }

    companion object {
        /**
         * Depth-first search in child order that returns the first match, the root included, or
         * null when none is found.
         */
        fun <T> find(view: View, type: Class<T>): T? {
            if (type.isInstance(view)) return type.cast(view)
            if (view is android.view.ViewGroup) {
                for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
            }
            return null
        }
    }
}
