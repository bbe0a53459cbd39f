/*
 * Extracts the first run of four to six digits from SMS text, or null if none.
 */
package ru.aldavio.sms

import java.util.regex.Pattern

object SmsOtpParsing {
    /**
     * The pattern is not anchored, so a run like 12345678 yields its first six digits, 123456.
     */
    private val otpInText: Pattern = Pattern.compile("\\d{4,6}")

    fun codeFromSmsText(message: String): String? {
        val matcher = otpInText.matcher(message)
        return if (matcher.find()) matcher.group() else null
    }
}
