/*
 * Tests the ongoing notification through Robolectric's NotificationManager and AlarmManager
 * shadows. It covers enabling from the tutorial and switching off in settings, the
 * missing-permission case, and the alarm at the next hourly slot. The expected title comes from
 * DailyIdeogramSelector with the same hourly interval and the clock the notification package
 * reads.
 */
package com.tellatia.app

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tellatia.app.domain.DailyIdeogramSelector
import com.tellatia.app.domain.RefreshInterval
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem

/** The notification package reads the clock through Robolectric, so the test can move it to the next slot. */
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["com.tellatia.app.notification"])
class NotificationTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Reads all posted notifications from the shadow on each access, so polling sees new posts.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /** Premium by default: the island stream, refreshed hourly. */
    private fun islandPinyin(nowMs: Long) = DailyIdeogramSelector.islandIdeogram(
        nowMs / 1000, RefreshInterval.ONE_HOUR.seconds, app.ideograms.loadAll(), true
    ).pinyin

    @Test
    fun tutorialEnablesItAndSettingsTurnItOff() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launchApp(tutorialDone = false)
        compose.waitForText("Next")
        repeat(4) { compose.onNodeWithText("Next").performClick() }
        compose.onNodeWithText("Enable ongoing notification").performClick()
        compose.awaitTrue { notifications.size == 1 }
        val posted = notifications.single()
        // The title must end with the pinyin for the current hourly slot, and the notification
        // must carry FLAG_ONGOING_EVENT.
        assertTrue(title(posted).endsWith(islandPinyin(ShadowSystem.currentTimeMillis())))
        assertTrue(posted.flags and Notification.FLAG_ONGOING_EVENT != 0)

        compose.onNodeWithText("Skip").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Skip") == 0 }
        compose.onNodeWithText("Settings").performClick()
        // The switch is found by its SwitchRow description, "On". Turning it off must remove the
        // notification.
        compose.onNodeWithContentDescription("On").performScrollTo().performClick()
        compose.awaitTrue { notifications.isEmpty() }
    }

    @Test
    fun withoutThePermissionNothingIsPosted() {
        launchApp { prefs.setIslandEnabled(true) }
        compose.waitForText("Today")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        compose.awaitTrue { alarms.scheduledAlarms.isNotEmpty() }
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun theAlarmAtTheNextSlotPostsThatSlotsIdeogram() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        launchApp { prefs.setIslandEnabled(true) }
        compose.waitForText("Today")
        compose.awaitTrue { notifications.size == 1 }
        val now = ShadowSystem.currentTimeMillis()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The alarm is set for the start of the next hour. Example: now = 5,400,000 ms gives (1 +
        // 1) × 3,600,000 = 7,200,000.
        assertEquals((now / 3_600_000 + 1) * 3_600_000, alarm.triggerAtTime)

        // Moves the clock to the trigger time before firing the PendingIntent, so the receiver
        // computes the new slot.
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime)
        alarm.operation!!.send()
        val next = islandPinyin(alarm.triggerAtTime)
        // The one notification is replaced, not added to, and now ends with the next slot's
        // pinyin.
        compose.awaitTrue { notifications.singleOrNull()?.let { title(it).endsWith(next) } == true }
    }
}
