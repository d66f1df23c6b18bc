package ru.zenrenix.taxophone.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import ru.zenrenix.taxophone.R

object MailUtils {
    /**
     * Opens a mail app with a new message to the address. Without a mail app a toast says so.
     */
    fun sendMail(context: Context, email: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.activity_taxi_company_no_email_client, Toast.LENGTH_SHORT).show()
        }
    }
}
