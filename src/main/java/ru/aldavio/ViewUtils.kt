package ru.aldavio

import android.content.res.Resources

import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.Date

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

/**
 * Extension function of converting dp to pixel
 */
fun Fragment.dpToPx(dp: Int): Int = ViewUtils.dpToPx(resources, dp)

/**
 * Returns the current date and time as a string
 * in the default locale's date-time format
 */
fun getCurrentDateString(): String =
    SimpleDateFormat.getDateTimeInstance().format(Date())
