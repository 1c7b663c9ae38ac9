/*
 * Posts a single high-priority notice that the officer was checked out automatically. It checks
 * the notification permission, makes sure the channel exists, and then builds and posts the notice
 * under a fixed ID.
 */
package com.mitarex.app.utils

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.mitarex.app.R

/**
 * Tells the officer about location-driven duty changes. On Android 13+ the notice is skipped
 * without POST_NOTIFICATIONS; failures are logged and never thrown.
 */
class LocationServiceManager(private val context: Context) {

    companion object {
        private const val TAG = "LocationServiceManager"
        /**
         * The ID is fixed, so a new notice replaces the previous one instead of stacking beside
         * it.
         */
        private const val NOTIFICATION_ID = 2003
        private const val NOTIFICATION_CHANNEL_ID = "auto_checkout_channel"
    }

    fun showAutoCheckoutNotification() {
        // The POST_NOTIFICATIONS runtime permission only exists from Android 13, so older versions
        // skip straight past this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "⚠️ POST_NOTIFICATIONS permission not granted, skipping notification")
            return
        }
        val notificationManager = NotificationManagerCompat.from(context)
        // Channels exist from Android 8 on. Creating a channel with an ID that already exists does
        // not add a second one, so this runs on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(NOTIFICATION_CHANNEL_ID, "Auto Check-out", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        val notification = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.trafic_logo)
            .setContentTitle("⏰ Auto Check-out")
            .setContentText("You have been checked out automatically.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .build()
        // The notice goes out with auto-cancel set, so tapping it removes it.
        notificationManager.notify(NOTIFICATION_ID, notification)
        Log.d(TAG, "✅ Auto check-out notification shown")
    }
}
