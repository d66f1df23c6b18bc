/*
 * Receives SMS Retriever broadcasts and passes their outcome to a listener. The listener is
 * lateinit, so it must be assigned before any broadcast arrives. A timeout status calls onTimeout.
 * A success passes the consent intent from the extras, which may be null, to onConsentIntent.
 * Other statuses are ignored.
 */
package ru.zenrenix.taxophone.ui.auth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * BroadcastReceiver to wait for SMS messages.
 */
class SmsRetrieverReceiver : BroadcastReceiver() {

    lateinit var smsBroadcastReceiverListener: SmsListener

    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let {
            // Broadcasts with any other action are dropped before the extras are read.
            if (it.action != SmsRetriever.SMS_RETRIEVED_ACTION) {
                return
            }

            val extras = it.extras
            val smsRetrieverStatus = extras?.get(SmsRetriever.EXTRA_STATUS) as Status

            when (smsRetrieverStatus.statusCode) {
                CommonStatusCodes.TIMEOUT ->
                    // Waiting for SMS timed out
                    smsBroadcastReceiverListener.onTimeout()
                CommonStatusCodes.SUCCESS -> {
                    // The consent intent is read from the same extras bundle as the status.
                    val messageIntent = extras.getParcelable<Intent>(SmsRetriever.EXTRA_CONSENT_INTENT)
                    smsBroadcastReceiverListener.onConsentIntent(messageIntent)
                }
            }
        }
    }

    interface SmsListener {
        fun onConsentIntent(intent: Intent?)

        fun onTimeout()
    }
}
