package com.fenvania.nikesh

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony

/**
 * Turns a bank or mobile-banking SMS into a notification that opens MainActivity with the
 * PENDING_SMS_* extras, where the add dialog comes up filled in. A message with no amount is
 * ignored.
 */
class SmsReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent) ?: return
        // A long SMS arrives in parts; they are joined back into one text.
        val body = messages.joinToString("") { it.messageBody ?: "" }
        val sender = messages.firstOrNull()?.originatingAddress ?: ""

        // The amount follows the currency, with or without a dot or space: "Tk 1,500.50",
        // "BDT500", "৳ 200". Commas are thousands separators and are dropped.
        val match = Regex("(?:Tk|BDT|৳)\\.?\\s*([\\d,]*\\d(?:\\.\\d+)?)", RegexOption.IGNORE_CASE).find(body) ?: return
        val amount = match.groupValues[1].replace(",", "").toDouble()
        val isIncome = Regex("received|credited|cash in", RegexOption.IGNORE_CASE).containsMatchIn(body)

        val openIntent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("PENDING_SMS_AMOUNT", amount)
            putExtra("PENDING_SMS_IS_INCOME", isIncome)
            putExtra("PENDING_SMS_SENDER", sender)
        }
        val title = context.getString(if (isIncome) R.string.add_income else R.string.add_expense)
        NotificationHelper.showNotification(context, title, "$sender: " + "৳ %,.2f".format(amount), openIntent)
    }
}
