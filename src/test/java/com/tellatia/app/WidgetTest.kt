/*
 * Checks the home-screen widget three ways: by composing its Glance content directly at the small
 * and large sizes, by sending an update broadcast to the receiver for a widget id registered with
 * the shadow AppWidgetManager, and by pinning it from the tutorial. The expected ideogram comes
 * from the same selector, given the current time and the one-day interval, so the tests compare
 * against the pick of the moment and not against a fixed entry. Rendered views are flattened into
 * their TextView strings by a recursive walk, and the widget assertions inspect that list.
 */
package com.tellatia.app

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.DpSize
import androidx.glance.appwidget.compose
import androidx.startup.InitializationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tellatia.app.domain.DailyIdeogramSelector
import com.tellatia.app.domain.RefreshInterval
import com.tellatia.app.widget.TellatiaGlanceWidget
import com.tellatia.app.widget.TellatiaGlanceWidgetReceiver
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WidgetTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Depth-first walk that collects each TextView's text in child order. A view that is neither a
     * TextView nor a ViewGroup adds nothing, so images and spacers drop out of the result.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Composes the widget at a fixed size into RemoteViews, then inflates them into a throwaway
     * FrameLayout so that a real view tree can be read. runBlocking is needed because compose
     * suspends.
     */
    private fun rendered(size: DpSize): List<String> = runBlocking {
        val views = TellatiaGlanceWidget().compose(app, size = size)
        texts(views.apply(app, FrameLayout(app)))
    }

    @Test
    fun smallAndLargeShowTodaysWidgetIdeogram() {
        // The selector takes seconds since the epoch, hence the division by 1000, plus the one-day
        // interval in seconds.
        val today = DailyIdeogramSelector.widgetIdeogram(
            System.currentTimeMillis() / 1000, RefreshInterval.ONE_DAY.seconds, app.ideograms.loadAll()
        )
        val small = rendered(TellatiaGlanceWidget.SMALL)
        assertTrue(small.containsAll(listOf(today.traditional, today.pinyin, today.meanings.en)))
        val large = rendered(TellatiaGlanceWidget.LARGE)
        assertTrue(large.containsAll(listOf(today.traditional, today.pinyin, today.example.phrase, today.example.meanings.en)))
        // The example's translation is the text that tells the layouts apart: the large one shows
        // it and the small one must leave it out.
        assertTrue(today.example.meanings.en !in small)
    }

    @Test
    fun theReceiverRendersABoundWidget() {
        // Robolectric starts no content provider by itself: start the manifest's, which brings up WorkManager.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.tellatia.app.androidx-startup")
        val manager = AppWidgetManager.getInstance(app)
        val receiver = ComponentName(app, TellatiaGlanceWidgetReceiver::class.java)
        // Registers widget id 7 as bound to this app's receiver. The broadcast then carries a
        // known id, and the views for that id can be fetched afterwards.
        shadowOf(manager).putWidgetInfo(7, AppWidgetProviderInfo().apply { provider = receiver })
        app.sendBroadcast(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7))
        )
        val today = DailyIdeogramSelector.widgetIdeogram(
            System.currentTimeMillis() / 1000, RefreshInterval.ONE_DAY.seconds, app.ideograms.loadAll()
        )
        // The receiver's update arrives asynchronously, so the test polls up to 100 rounds. Each
        // round advances the main looper by 100 ms and then sleeps 50 ms of real time, about five
        // seconds in all. The test returns as soon as the pinyin appears.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val view = shadowOf(manager).getViewFor(7)
            if (view != null && today.pinyin in texts(view)) return
            Thread.sleep(50)
        }
        throw AssertionError("the widget never showed ${today.pinyin}")
    }

    @Test
    fun tutorialAddWidgetPinsWhereTheLauncherCanAndHintsOtherwise() {
        val manager = AppWidgetManager.getInstance(app)
        val receiver = ComponentName(app, TellatiaGlanceWidgetReceiver::class.java)
        // The three Next taps move the unfinished tutorial on to the page with the Add widget
        // button.
        launchApp(tutorialDone = false)
        compose.waitForText("Next")
        repeat(3) { compose.onNodeWithText("Next").performClick() }

        // With pinning supported, the tap must show the launcher prompt, and the shadow manager
        // binds exactly one widget id to the receiver.
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        compose.onNodeWithText("Add widget").performClick()
        compose.waitForText("Follow the launcher prompt to pin the widget.")
        assertEquals(1, manager.getAppWidgetIds(receiver).size)

        // With pinning unsupported, the same tap must show the long-press hint and bind nothing
        // new, so the count stays at one.
        shadowOf(manager).setRequestPinAppWidgetSupported(false)
        compose.onNodeWithText("Add widget").performClick()
        compose.waitForText("Long-press home", substring = true)
        assertEquals(1, manager.getAppWidgetIds(receiver).size)
    }
}
