/*
 * Turns an activity result into an SMS one-time code. The caller's intent is launched unchanged.
 * On an OK result, the SMS text extra is passed to SmsOtpParsing, which returns the first run of
 * four to six digits. Every other outcome gives null.
 */
package ru.aldavio.sms

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import ru.aldavio.log.FileLog

class SMSCodeActivityResultContract : ActivityResultContract<Intent, String?>() {
    override fun createIntent(context: Context, input: Intent): Intent {
        return input
    }

    override fun parseResult(resultCode: Int, intent: Intent?): String? {
        if (resultCode == Activity.RESULT_OK) {
            try {
                val message = intent?.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE")
                if (!message.isNullOrEmpty()) {
                    return SmsOtpParsing.codeFromSmsText(message)
                }
            } catch (e: Exception) {
                // Any exception while reading or parsing the extra is logged and the method
                // returns null.
                FileLog.e(e)
            }
        }
        return null
    }
}
