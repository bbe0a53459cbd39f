package ru.aldavio.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import ru.aldavio.permissionCallsRequestCode

object AndroidUtils {

    /**
     * Posts the block to the main thread, so callers on other threads (the page's JavaScript,
     * camera frames) can touch views.
     */
    fun runOnUIThread(runnable: () -> Unit) {
        Handler(Looper.getMainLooper()).post(runnable)
    }

    fun hideKeyboard(view: View) {
        val inputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Calls the tel: url when CALL_PHONE is granted; otherwise asks for it.
     */
    fun startActionCall(activity: Activity, context: Context, url: String) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            context.startActivity(Intent(Intent.ACTION_CALL, Uri.parse(url)))
        } else {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(Manifest.permission.CALL_PHONE),
                permissionCallsRequestCode
            )
        }
    }
}
