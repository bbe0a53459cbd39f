@file:JvmName("ViewUtilsKt")

package ru.aldavio

import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.Date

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
