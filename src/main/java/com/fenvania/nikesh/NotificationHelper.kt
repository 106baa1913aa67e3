/*
 * Schedules a daily reminder as unique periodic WorkManager work that runs ReminderWorker, first
 * at the next 21:00 local time and then about every 24 hours. The same work is cancelled by tag.
 * Notifications are posted on a high-importance channel and open the intent passed in. Creating
 * the channel on every post is allowed, because registering an existing channel id again does not
 * duplicate it.
 */
package com.fenvania.nikesh

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.Calendar
import java.util.concurrent.TimeUnit

object NotificationHelper {

    private const val CHANNEL_ID = "amar_fenvania_notifications"
    private const val CHANNEL_NAME = "Amar Fenvania Notifications"
    /**
     * Serves as both the unique work name and the tag, so cancelReminder reaches the work enqueued
     * here.
     */
    private const val WORK_TAG = "daily_reminder_work"

    fun scheduleDailyReminder(context: Context) {
        val workManager = WorkManager.getInstance(context)
        
        // Target time: 9:00 PM (21:00)
        val calendar = Calendar.getInstance()
        val currentTime = calendar.timeInMillis
        
        calendar.set(Calendar.HOUR_OF_DAY, 21)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        
        // Example: at 20:30 the target is 21:00 today, a 30 minute delay. At 22:15 the target has
        // passed, so a day is added and the delay is 22h45m.
        if (calendar.timeInMillis <= currentTime) {
            calendar.add(Calendar.DAY_OF_YEAR, 1)
        }
        
        val initialDelay = calendar.timeInMillis - currentTime

        // WorkManager may run each periodic run anywhere in its flex window, so later runs land
        // only near 21:00.
        val dailyWork = PeriodicWorkRequest.Builder(
            ReminderWorker::class.java,
            24, TimeUnit.HOURS
        )
            .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .addTag(WORK_TAG)
            .build()

        // UPDATE keeps a single enqueued request under this name and updates it, so repeated calls
        // do not add parallel reminders.
        workManager.enqueueUniquePeriodicWork(
            WORK_TAG,
            ExistingPeriodicWorkPolicy.UPDATE,
            dailyWork
        )
    }

    fun cancelReminder(context: Context) {
        WorkManager.getInstance(context).cancelAllWorkByTag(WORK_TAG)
    }

    fun showNotification(context: Context, title: String, message: String, intent: android.content.Intent) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)
        }

        // Using the current time as the request code keeps each PendingIntent distinct, so
        // FLAG_UPDATE_CURRENT does not rewrite the extras of an earlier notification's intent.
        val pendingIntent = android.app.PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            intent,
            android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)

        // A time-based id makes each notification a new entry instead of replacing the last one.
        notificationManager.notify(System.currentTimeMillis().toInt(), builder.build())
    }
}
