/*
 * Starts the app with the tutorial unfinished and checks that its language page is shown. Then, on
 * the activity's thread, it checks a resource name and draws the window's decor view into a bitmap
 * saved as target/screenshots/first-screen.png. NATIVE graphics mode makes Robolectric render real
 * pixels for that bitmap.
 */
package com.tellatia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Starts the app as a person opens it and writes a screenshot of the first screen. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun opensOnTheTutorialsLanguagePage() {
        val scenario = launchApp(tutorialDone = false)
        compose.waitForText("Choose your language")
        compose.onNodeWithText("Choose your language").assertIsDisplayed()
        scenario.onActivity { activity ->
            assertEquals(
                "com.tellatia.app:layout/widget_loading",
                activity.resources.getResourceName(R.layout.widget_loading)
            )
            val view = activity.window.decorView
            // The decor view must already be laid out, since createBitmap fails for a zero width
            // or height.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the test's working directory. mkdirs creates
            // target/screenshots when it is missing.
            val file = File("target/screenshots/first-screen.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
