package ru.talmefen.tadriver.nonmarket

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import com.google.android.gms.auth.api.phone.SmsRetriever

/**
 * Starts the SMS User Consent prompt given by SmsRetriever; the result is the SMS text once the
 * user allows reading it, null otherwise. A null prompt intent throws NullPointerException.
 */
class SMSConsentContract : ActivityResultContract<Intent?, String?>() {
    override fun createIntent(context: Context, input: Intent?) = input!!

    override fun parseResult(resultCode: Int, intent: Intent?): String? =
        if (resultCode == Activity.RESULT_OK) intent?.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE) else null
}
