// Stand-in for the code-scanner library's callback (no registry serves it here).
package com.budiyev.android.codescanner

fun interface ErrorCallback {
    fun onError(error: Throwable)
}
