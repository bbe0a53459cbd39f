// Stand-in for the code-scanner library's callback (no registry serves it here).
package com.budiyev.android.codescanner

import com.google.zxing.Result

fun interface DecodeCallback {
    fun onDecoded(result: Result)
}
