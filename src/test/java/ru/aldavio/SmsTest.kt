/*
 * Checks SMS one-time-code handling end to end. A broadcast from the SMS retriever leads to
 * launching the consent intent, and the consented message's code is filled into the page's
 * one-time-code input. A separate test pins down the code-extraction and result-contract rules on
 * their own.
 */
package ru.aldavio

import android.app.Activity
import android.content.Intent

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import ru.aldavio.sms.SMSCodeActivityResultContract
import ru.aldavio.sms.SmsOtpParsing

@RunWith(RobolectricTestRunner::class)
class SmsTest {
    /**
     * The consent intent is addressed to the Google Play services package, which the launch check
     * compares against by action.
     */
    private val consent = Intent("consent.SHOW").setPackage("com.google.android.gms")

    /** Play services holds the permission that the listener asks of the sender. */
    private fun Portal.smsRetrieved(status: Int) {
        // The retriever's receiver only accepts broadcasts from a holder of SEND_PERMISSION, so
        // the app is granted it before sending its own broadcast.
        shadowOf(activity.application).grantPermissions(SmsRetriever.SEND_PERMISSION)
        activity.sendBroadcast(
            Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, Status(status))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent)
        )
        idle()
    }

    private fun message(text: String?) = Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text)

    @Test
    fun consentedMessageFillsTheCodeIntoThePage() {
        val portal = Portal()
        portal.smsRetrieved(CommonStatusCodes.SUCCESS)
        val launched = shadowOf(portal.activity).nextStartedActivityForResult.intent
        assertEquals(consent.action, launched.action)
        // The consent screen's result carries the SMS text; its code is injected as a string into
        // the one-time-code input selector.
        shadowOf(portal.activity).receiveResult(launched, Activity.RESULT_OK, message("Your code: 4821"))
        val script = shadowOf(portal.webView).lastEvaluatedJavascript
        assertTrue(script.contains("\"input[autocomplete=one-time-code]\"") && script.contains("\"4821\""))
    }

    @Test
    fun otherStatusLaunchesNothing() {
        val portal = Portal()
        // Only a SUCCESS status starts the consent flow.
        portal.smsRetrieved(CommonStatusCodes.TIMEOUT)
        assertNull(shadowOf(portal.activity).nextStartedActivityForResult)
    }

    @Test
    fun codeRules() {
        // The lone 5 is not taken as the code, while four digits are.
        assertEquals("4821", SmsOtpParsing.codeFromSmsText("Code 4821, valid 5 min"))
        // A run of eight digits yields its first six.
        assertEquals("123456", SmsOtpParsing.codeFromSmsText("12345678"))
        // Three digits are too few to count as a code.
        assertNull(SmsOtpParsing.codeFromSmsText("Code 123"))
        val contract = SMSCodeActivityResultContract()
        assertEquals("4821", contract.parseResult(Activity.RESULT_OK, message("4821")))
        // A non-OK result, an empty message or a message without a code all give null.
        assertNull(contract.parseResult(Activity.RESULT_CANCELED, message("4821")))
        assertNull(contract.parseResult(Activity.RESULT_OK, message("")))
        assertNull(contract.parseResult(Activity.RESULT_OK, message("no code here")))
    }
}
