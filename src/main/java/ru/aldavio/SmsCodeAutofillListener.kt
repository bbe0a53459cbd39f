/*
 * Asks Play services for an SMS User Consent prompt and catches the result with a broadcast
 * receiver that the activity registers for one use. When the broadcast arrives, the receiver
 * unregisters itself and reads the Status. On success it takes the consent Intent and launches it
 * through the caller's launcher on the UI thread. Any other status, such as a timeout, launches
 * nothing.
 */
package ru.aldavio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

import ru.aldavio.util.AndroidUtils

object SmsCodeAutofillListener {
    fun pinSMSCodeListener(
        activity: AppCompatActivity,
        sms: ActivityResultLauncher<Intent>
    ) {
        // A null sender lets a message from any number be offered for consent.
        SmsRetriever.getClient(activity).startSmsUserConsent(null)
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
                    // One consent request yields one broadcast: success or timeout.
                    activity.unregisterReceiver(this)
                    val bundle = intent.extras
                    // Android 13 and later use the typed getParcelable, while older releases read
                    // the extra untyped and cast it.
                    val status = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) bundle?.getParcelable(
                        SmsRetriever.EXTRA_STATUS,
                        Status::class.java
                    ) else bundle?.get(SmsRetriever.EXTRA_STATUS) as Status
                    if (status == null) return
                    when (status.statusCode) {
                        CommonStatusCodes.SUCCESS ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) bundle?.getParcelable(
                                SmsRetriever.EXTRA_CONSENT_INTENT,
                                Intent::class.java
                            ) else bundle?.get(SmsRetriever.EXTRA_CONSENT_INTENT) as Intent
                        else -> null
                    }?.let {
                        // The launch is posted to the UI thread so the consent screen starts from
                        // the main thread.
                        AndroidUtils.runOnUIThread {
                            sms.launch(it)
                        }
                    }
                }
            }

        }
        // Play services sends the broadcast from its own process, holding SEND_PERMISSION.
        val filter = IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION)
        // RECEIVER_EXPORTED is required because the broadcast comes from another app's process,
        // and the permission argument limits senders to holders of SEND_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(
            broadcastReceiver, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED
        ) else activity.registerReceiver(broadcastReceiver, filter, SmsRetriever.SEND_PERMISSION, null)

    }
}
