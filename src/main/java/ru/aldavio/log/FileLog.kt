package ru.aldavio.log

import android.util.Log

object FileLog {
    private const val TAG = "FileLog"

    /**
     * Logs the error with its stack trace.
     */
    fun e(e: Throwable) {
        Log.e(TAG, e.message, e)
    }
}
