package ru.aldavio

import android.content.pm.PackageInfo
import android.os.Looper
import android.webkit.WebView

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
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { packageName = "webview" })
        controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    }

    val activity: HostActivity get() = controller.get()

    val page: SimWebViewActivity
        get() = activity.supportFragmentManager.fragments.filterIsInstance<SimWebViewActivity>().single()

    val webView: WebView get() = find(page.requireView(), WebView::class.java)!!

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        fun <T> find(view: android.view.View, type: Class<T>): T? {
            if (type.isInstance(view)) return type.cast(view)
            if (view is android.view.ViewGroup) {
                for (i in 0 until view.childCount) find(view.getChildAt(i), type)?.let { return it }
            }
            return null
        }
    }
}
