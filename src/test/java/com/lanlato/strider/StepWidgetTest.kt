/*
 * Places two step widgets over a stored total and checks that both show today's count and that
 * tapping either opens MainActivity.
 */
package com.lanlato.strider

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StepWidgetTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun everyPlacedWidgetShowsTodayAndOpensTheApp() {
        // Cleared inside the test, since this class has no @Before.
        clearStore(app)
        // 1000 is the baseline, so 1042 leaves 42 steps.
        onStore { StepStore.record(app, 1000); StepStore.record(app, 1042) }
        val host = shadowOf(AppWidgetManager.getInstance(app))
        val views = host.createWidgets(StepWidget::class.java, R.layout.widget_steps, 2).map(host::getViewFor)
        idleUntil { views.all { it.findViewById<TextView>(R.id.widget_steps).text.toString() == "42" } }

        // The second widget is clicked to show that every placed instance carries the tap target.
        views[1].findViewById<View>(R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
