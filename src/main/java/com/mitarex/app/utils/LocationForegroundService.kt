/*
 * Runs as a foreground service whose job is to hold an ongoing, low-priority notification while
 * duty location tracking is active. onStartCommand creates the notification channel and promotes
 * the service with the notice built by createNotification, and tapping that notice opens
 * MainActivity. Binding is not supported, and any exception during promotion stops the service.
 */
package com.mitarex.app.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.mitarex.app.MainActivity
import com.mitarex.app.R

class LocationForegroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // From Android O a service started in the foreground must call startForeground, with
            // its notice on a channel that exists; below O it runs without being promoted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel whose id already exists does not replace it, so repeated
                // start commands are harmless; IMPORTANCE_LOW shows the notice without sound.
                getSystemService(NotificationManager::class.java).createNotificationChannel(
                    NotificationChannel("location_foreground_channel_v2", "Location Tracking", NotificationManager.IMPORTANCE_LOW)
                )
                val notification = createNotification()
                // Notification id 2002 is reused on each start, so a repeated start updates the
                // same notice rather than adding another.
                startForeground(2002, notification)
            }
        } catch (e: SecurityException) {
            Log.e("LocationService", "Security exception in onStartCommand: ${e.message}")
            stopSelf()
        } catch (e: Exception) {
            Log.e("LocationService", "Exception in onStartCommand: ${e.message}")
            stopSelf()
        }
        // The system does not recreate the service after killing it; it runs again only on a new
        // start command.
        return START_NOT_STICKY
    }

    private fun createNotification(): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE because
        // nothing needs to fill in the intent.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Load bitmap with error handling
        val largeIconBitmap = try {
            BitmapFactory.decodeResource(resources, R.drawable.trafic_logo)
        } catch (e: Exception) {
            // A decode exception leaves the notification without a large icon instead of failing
            // the call to startForeground.
            null
        }

        // The channel id must match the one created in onStartCommand; setOngoing stops the user
        // from swiping the notice away, and setColorized fills it with police_blue where the
        // platform allows.
        return NotificationCompat.Builder(this, "location_foreground_channel_v2")
            .setContentTitle("Duty Monitoring Active")
            .setContentText("Location tracking is active for your duty")
            .setSmallIcon(R.drawable.trafic_logo)
            .setLargeIcon(largeIconBitmap)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setColor(ContextCompat.getColor(this, R.color.police_blue))
            .setColorized(true)
            .build()
    }

}
