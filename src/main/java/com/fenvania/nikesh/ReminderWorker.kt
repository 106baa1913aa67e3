/*
 * Posts one reminder notification whose tap starts MainActivity, then reports success.
 */
package com.fenvania.nikesh

import android.content.Context
import android.content.Intent
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * The daily work that NotificationHelper.scheduleDailyReminder enqueues; tapping the notification
 * opens the app.
 */
class ReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        val intent = Intent(applicationContext, MainActivity::class.java)
        // Needed to start an activity from the application context, which has no task of its own.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        NotificationHelper.showNotification(
            applicationContext,
            applicationContext.getString(R.string.reminder_title),
            applicationContext.getString(R.string.reminder_message),
            intent
        )
        // Success on every run, so WorkManager never retries it.
        return Result.success()
    }
}
