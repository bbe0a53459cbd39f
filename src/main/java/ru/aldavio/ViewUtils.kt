package ru.aldavio

import android.content.res.Resources

/**
 * Set of helper functions
 */
object ViewUtils {

    /**
     * Converts dp to pixel
     */
    fun dpToPx(resources: Resources, dp: Int): Int {
        val density = resources.displayMetrics.density
        // toInt truncates: 3 dp at density 2.625 gives 7.875, so 7 px.
        return (dp * density).toInt()
    }
}
