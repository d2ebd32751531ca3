/*
 * Exercises StepService with Robolectric's sensor and widget shadows. The service is started from
 * the intent its own start call records. Step-counter readings are then fed through the sensor
 * shadow, and the test checks the stored total, the single ongoing notification, the widget and
 * the notification's tap target. Because the service saves and posts from coroutines in its
 * lifecycleScope, each check pumps the main looper with idleUntil. It waits either until that
 * scope has no running children or until the expected text appears.
 */
package com.lanlato.strider

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class StepServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))

    @Before
    fun emptyStore() = clearStore(app)

    private fun startService(): StepService {
        StepService.start(app)
        val intent = shadowOf(app).nextStartedService
        // Building from the recorded intent gives the service the extras the app sent; get()
        // returns the created service instance.
        return Robolectric.buildService(StepService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * single() fails if the service posted no notification or more than one.
     */
    private fun notification() = notifications.allNotifications.single()
    private fun title() = notification().extras.getString(Notification.EXTRA_TITLE)

    @Test
    fun countsReadingsIntoTodayAndTheNotification() {
        val counter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER)
        // Without this sensor the service has no step counter to listen to, as the second test
        // shows.
        sensors.addSensor(counter)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // The widget is placed before the service starts, so its update has to come from the
        // service.
        val widget = widgets.getViewFor(widgets.createWidget(StepWidget::class.java, R.layout.widget_steps))
        val service = startService()
        assertEquals("0 steps today", title())
        assertEquals("Strider is counting • no ads, no internet", notification().extras.getString(Notification.EXTRA_TEXT))
        assertTrue(sensors.hasListener(service, counter))

        // Each reading is the counter's running total, not an increment.
        val read = { steps: Float -> sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(steps)).build()) }
        // No live child jobs means every coroutine the service launched has finished.
        val settled = { service.lifecycleScope.coroutineContext.job.children.none() }
        read(100f)
        // The first reading of 100 only sets the baseline, so nothing is counted yet.
        idleUntil(settled)
        Thread.sleep(2_100) // the notification changes at most every two seconds
        read(350f)
        // 350 minus the 100 baseline is 250.
        idleUntil { title() == "250 steps today" }
        assertEquals(250L, onStore { StepStore.todaySteps(app) })
        idleUntil { widget.findViewById<TextView>(R.id.widget_steps).text.toString() == "250" }

        read(400f) // within two seconds: counted, but the notification waits
        idleUntil(settled)
        // 400 minus 100 is 300, stored even though the title still says 250.
        assertEquals(300L, onStore { StepStore.todaySteps(app) })
        assertEquals("250 steps today", title())

        // Tapping the notification opens the main screen.
        notification().contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun withoutStepSensorStartsAndRegistersNothing() {
        val service = startService()
        assertEquals("0 steps today", title())
        // Checks for a listener on any sensor, not only a step counter.
        assertFalse(sensors.hasListener(service))
    }

    @Test
    fun firstReadingIsBaselineAndResetCountsTheReading() {
        // Calls the store directly, without the service: 5000 is the baseline and counts 0.
        onStore { StepStore.record(app, 5000) }
        assertEquals(0L, onStore { StepStore.todaySteps(app) })
        onStore { StepStore.record(app, 5200) }
        assertEquals(200L, onStore { StepStore.todaySteps(app) })
        // A reading below the last one is taken as a counter restart, so all 300 count: 200 plus
        // 300 is 500.
        onStore { StepStore.record(app, 300) } // the counter restarted, as after a reboot
        assertEquals(500L, onStore { StepStore.todaySteps(app) })
    }
}
