/*
 * Runs as a foreground service that listens to the device's cumulative step-counter sensor and
 * hands every reading to StepStore. onCreate sets up the notification channel, promotes the
 * service to the foreground, and then registers the sensor listener. Each sensor event launches a
 * coroutine on the service's lifecycle scope. That coroutine records the reading and, at most
 * about every two seconds, reads back today's total to refresh the ongoing notification and the
 * widget. The companion start function is the entry point other code uses to launch the service.
 */
package com.lanlato.strider

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.IBinder
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Foreground service that counts the day's steps while the app is in the
 * background by listening to the cumulative TYPE_STEP_COUNTER sensor.
 */
class StepService : LifecycleService(), SensorEventListener {

    private lateinit var sensorManager: SensorManager
    private var stepSensor: Sensor? = null
    /**
     * Wall-clock time of the last notification and widget refresh, used to throttle them; it
     * starts at 0 so the first event always refreshes.
     */
    private var lastUiUpdate = 0L

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before the notification built in startForegroundSafely is posted
        // to it.
        createChannel()
        startForegroundSafely(0L, 8000)

        sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
        stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        // Devices without a step counter get no listener, so the service stays in the foreground
        // but never records anything.
        stepSensor?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_STICKY asks the system to recreate the service after it is killed, which keeps
        // counting going without the app being opened.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        // Returning null means clients cannot bind; the service is only started.
        return null
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type != Sensor.TYPE_STEP_COUNTER) return
        // TYPE_STEP_COUNTER reports a running total since the last reboot, not a per-event delta.
        val cumulative = event.values[0].toLong()
        lifecycleScope.launch {
            StepStore.record(applicationContext, cumulative)
            val now = System.currentTimeMillis()
            // Example: events at 1000, 2500 and 3100 ms refresh at 1000 and 3100 only, because
            // 2500 − 1000 is not over 2000.
            if (now - lastUiUpdate > 2000) {
                lastUiUpdate = now
                val todaySteps = StepStore.todaySteps(applicationContext)
                updateNotification(todaySteps)
                StepWidget.refresh(applicationContext)
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onDestroy() {
        try {
            // Any exception from unregistering is ignored so super.onDestroy still runs.
            sensorManager.unregisterListener(this)
        } catch (e: Exception) {
        }
        super.onDestroy()
    }

    private fun createChannel() {
        val nm = getSystemService(NotificationManager::class.java)
        val channel = NotificationChannel(
            CHANNEL, "Step tracking", NotificationManager.IMPORTANCE_LOW
        )
        channel.description = "Keeps counting your steps in the background."
        channel.setShowBadge(false)
        nm.createNotificationChannel(channel)
    }

    private fun buildNotification(steps: Long): Notification {
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_steps)
            .setContentTitle("$steps steps today")
            .setContentText("Strider is counting • no ads, no internet")
            .setOngoing(true)
            .setContentIntent(openApp)
            .setOnlyAlertOnce(true)
            .build()
    }

    /** Start foreground defensively — never crash the whole app if promotion is refused. */
    private fun startForegroundSafely(steps: Long, goal: Int) {
        try {
            val notification = buildNotification(steps)
            // On Android R and later the service declares the health foreground type; older
            // versions use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH)
            } else {
                startForeground(NOTIF_ID, notification)
            }
        } catch (e: Exception) {
            // Promotion refused; stop cleanly.
            stopSelf()
        }
    }

    private fun updateNotification(steps: Long) {
        try {
            val nm = getSystemService(NotificationManager::class.java)
            // Reusing NOTIF_ID replaces the foreground notification in place instead of adding a
            // new one.
            nm.notify(NOTIF_ID, buildNotification(steps))
        } catch (e: Exception) {
        }
    }

    companion object {
        private const val CHANNEL = "steps"
        private const val NOTIF_ID = 1001

        fun start(context: Context) {
            val intent = Intent(context, StepService::class.java)
            try {
                // Any failure to start is ignored, so callers receive no signal that tracking did
                // not begin.
                context.startForegroundService(intent)
            } catch (e: Exception) {
            }
        }
    }
}
