/*
 * Entry activity that keeps the screen on. On a fresh start, it pushes SimWebViewActivity as the
 * first stack fragment when a WebView provider package exists. Otherwise it opens a help page,
 * logs the error and finishes. On restore nothing is pushed, because the base class rebuilds the
 * containers.
 */
package ru.aldavio.activity

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.webkit.WebViewCompat
import ru.aldavio.SimWebViewActivity
import ru.aldavio.log.FileLog

class HostActivity : FragmentStackActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S_V2) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        if (savedInstanceState == null) {
            val currentWebViewPackage = WebViewCompat.getCurrentWebViewPackage(this)
            if (currentWebViewPackage != null) {
                presentFragment(SimWebViewActivity())
            } else {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://webview-help.example")))
                FileLog.e(RuntimeException("WebView is not support"))
                finish()
            }
        }
    }


}
