/*
 * Drives MainActivity under Robolectric and checks three things: the permission flow, the home
 * screen's numbers for stored steps, and the settings round trip. A final test checks StepStore's
 * clamping and seven-day list directly. Store values are written through onStore before launch or
 * while the activity runs, and the screen is polled with waitForText because those values reach
 * Compose asynchronously. Permission answers are injected by replaying the activity result the
 * system dialog would deliver.
 */
package com.lanlato.strider

import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity.PermissionsRequest

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each test starts with defaults, such as the 8000-step goal the assertions expect.
     */
    @Before
    fun emptyStore() = clearStore(app)

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)

    /**
     * Polls for up to five seconds until at least one node has exactly this text; this covers
     * values that arrive from the store after launch.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** Answers the last permission request as the system's dialog does, and returns that request. */
    private fun answer(scenario: ActivityScenario<MainActivity>, vararg results: Int): PermissionsRequest {
        // lateinit because it is assigned inside the onActivity lambda, which runs before the
        // return below.
        lateinit var request: PermissionsRequest
        scenario.onActivity { activity ->
            request = shadowOf(activity).lastRequestedPermission
            // The names and results are paired by index, so the varargs must follow the order of
            // requestedPermissions.
            val data = Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
            // Delivered as the activity result of the pending permission request, the path the
            // activity's result callback listens on.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, RESULT_OK, data)
        }
        return request
    }

    @Test
    fun asksForThePermissionAndShowsHomeOnceGranted() {
        val scenario = launch()
        compose.onNodeWithText("Allow step tracking").assertIsDisplayed()
        // The first launch requests both permissions; denying both leaves the permission screen
        // up.
        val denied = answer(scenario, PERMISSION_DENIED, PERMISSION_DENIED)
        assertEquals(listOf(ACTIVITY_RECOGNITION, POST_NOTIFICATIONS), denied.requestedPermissions.toList())
        // The button is still shown after a denial, and clicking it asks again.
        compose.onNodeWithText("Allow step tracking").assertIsDisplayed().performClick()
        // The shadow grant keeps later permission checks consistent with the granted answer below.
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        // A different request object shows the click made a new request rather than the old one
        // being answered twice.
        assertNotSame(denied, answer(scenario, PERMISSION_GRANTED, PERMISSION_DENIED))
        // Only activity recognition is granted here; notifications stay denied, and that is enough
        // to reach home and start the service.
        compose.onNodeWithText("of 8000 steps").assertIsDisplayed()
        compose.onNodeWithText("Allow step tracking").assertDoesNotExist()
        assertEquals(StepService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun homeShowsTheStoredDay() {
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        onStore {
            // The first reading is the baseline, so 500 then 10500 counts 10000 steps.
            StepStore.record(app, 500)
            StepStore.record(app, 10_500)
            StepStore.setStride(app, 80)
            StepStore.setWeight(app, 60)
        }
        launch()
        assertEquals(StepService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        // With 10000 steps: an 80 cm stride gives 800000 cm, which is 8.00 km, and 10000 of the
        // 8000 goal is 125%.
        for (text in listOf("10000", "of 8000 steps", "8.00 km", "432", "125%")) waitForText(text)
        // Changed while the activity runs, so home must follow the store live; 8 km divided by
        // about 1.609 gives 4.97 mi.
        onStore { StepStore.setMetric(app, false) }
        waitForText("4.97 mi")
    }

    @Test
    fun settingsSaveAndTheHomeScreenFollows() {
        shadowOf(app).grantPermissions(ACTIVITY_RECOGNITION)
        launch()
        compose.onNodeWithContentDescription("Settings").performClick()
        // The first "+" is the goal's; one press raises 8000 to 8500.
        compose.onAllNodesWithText("+")[0].performClick()
        waitForText("8500 steps")
        // onNode requires exactly one toggleable node; the units switch is expected to be it.
        compose.onNode(isToggleable()).performClick()
        waitForText("Imperial")
        compose.onNodeWithText("Done").performClick()
        waitForText("of 8500 steps")
        // No steps are stored, so the distance is zero, now shown in miles.
        waitForText("0.00 mi")
        // Read back from the store, proving the settings screen saved the goal and not only showed
        // it.
        assertEquals(8500, onStore { StepStore.state(app).first().goal })
    }

    @Test
    fun storeClampsSettingsAndListsSevenDays() {
        val today = LocalDate.now()
        onStore {
            StepStore.setGoal(app, 200)
            StepStore.setStride(app, 151)
            StepStore.setWeight(app, 19)
            // Written straight into DataStore under the key for the epoch day two days back,
            // bypassing record.
            app.dataStore.edit { it[StepStore.dayKey(today.minusDays(2).toEpochDay())] = 300L }
        }
        val state = onStore { StepStore.state(app).first() }
        // Out-of-range values are clamped: goal 200 becomes 500, stride 151 becomes 150 and weight
        // 19 becomes 20.
        assertEquals(listOf(500, 150, 20), listOf(state.goal, state.strideCm, state.weightKg))
        onStore { StepStore.setGoal(app, 100_001) }
        assertEquals(100_000, onStore { StepStore.state(app).first().goal })
        // The week is oldest first: six days ago through today, seven entries.
        assertEquals((6 downTo 0).map { today.minusDays(it.toLong()) }, state.week.map { it.date })
        // Two days ago is index 4 of that list; days with no entry read as 0.
        assertEquals(listOf(0L, 0L, 0L, 0L, 300L, 0L, 0L), state.week.map { it.steps })
    }
}
