// Stand-in for the code-scanner library's view (no registry serves it here): a plain black frame
// where the library draws the camera preview and its flash button.
package com.budiyev.android.codescanner

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout

class CodeScannerView(context: Context) : FrameLayout(context) {
    var isFlashButtonVisible = false

    init {
        setBackgroundColor(Color.BLACK)
    }
}
