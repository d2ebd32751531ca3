/*
 * Starts the app the way a phone's home screen would and dumps what it shows. The permissions are
 * granted before the launch, so the first screen is the one a user sees after allowing step
 * tracking. Drawing waits until Compose is idle. Robolectric only records the service start
 * request, so the service is then built and started by hand from that recorded intent. After that,
 * the posted notification is read back and the Compose semantics tree is walked for its texts.
 */
package com.lanlato.strider

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: Robolectric stands in for the phone. Like a launcher, it looks up the app's
 * launcher activity through the PackageManager and starts it, with step tracking already allowed,
 * runs the service that the app starts, then writes target/screen.png and prints the texts on the
 * screen and the notification.
 * Run it with: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    /**
     * Empty rule: the activity comes from ActivityScenario, and the rule only waits for Compose
     * and reads its semantics tree.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granting both permissions before launch skips the permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION, Manifest.permission.POST_NOTIFICATIONS)
        // Throws here if the manifest declares no launcher activity.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val scenario = ActivityScenario.launch<Activity>(intent)
        // Lets composition and layout finish, so the decor view has a size and content to draw.
        compose.waitForIdle()
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap matches the decor view's measured size; NATIVE graphics mode makes the
            // drawing produce real pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The relative path resolves against the working directory, which is the project root
            // under mvn; PNG is lossless, so the quality of 100 has no effect.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The phone runs the service that the app started, and its notification goes to the shade.
        val service = shadowOf(app).nextStartedService
        // Flags 0 and start id 1, the values a first start would pass.
        Robolectric.buildService(StepService::class.java, service).create().startCommand(0, 1)
        // single() fails unless the service posted exactly one notification.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        println("Started ${intent.component?.className}; it started ${service.component?.className}")
        println("Notification: ${notification.extras.getString(Notification.EXTRA_TITLE)} / ${notification.extras.getString(Notification.EXTRA_TEXT)}")
        println("On the screen (target/screen.png):")
        // The unmerged tree keeps each Text node separate instead of folding children into their
        // parents.
        printTexts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    private fun printTexts(node: SemanticsNode) {
        // A node's Text property is a list, so a node with several texts prints one line per
        // entry.
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
        // Depth-first, so texts print in tree order, parents before children.
        node.children.forEach(::printTexts)
    }
}
