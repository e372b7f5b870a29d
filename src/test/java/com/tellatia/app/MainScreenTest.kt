/*
 * Checks the main screen's navigation and settings through the UI. The checks cover the tutorial's
 * first start and skip, the Anki and Settings tabs, and the way a language change, a goal stepper
 * and the simulated free plan show up on other tabs.
 */
package com.tellatia.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun tutorialShowsOnFirstStartAndSkipEndsItForGood() {
        val scenario = launchApp(tutorialDone = false)
        compose.waitForText("Choose your language")
        compose.onNodeWithText("Português").performClick()
        compose.waitForText("Escolha o idioma")
        compose.onNodeWithText("Pular").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTextCount("Escolha o idioma") == 0 }
        compose.waitForText("Hoje")
        assertTrue(runBlocking { app.prefs.settings.first().hasCompletedTutorial })

        scenario.recreate()
        compose.waitForText("Hoje")
        assertEquals(0, compose.onAllNodesWithTextCount("Escolha o idioma"))
    }

    @Test
    fun tabsShowAnkiAndSettings() {
        launchApp()
        compose.waitForText("Today")
        compose.onAllNodesWithText("Anki").onFirst().performClick()
        compose.waitForText("No cards yet")
        compose.onNodeWithText("Settings").performClick()
        compose.waitForText("Replay tutorial")
    }

    @Test
    fun settingsTakeEffectWhereTheyAreRead() {
        launchApp()
        compose.waitForText("Today")
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Português").performClick()
        compose.waitForText("Hoje")

        // The stepper is found by its Portuguese description. Today's button then reads the raised
        // goal as 0/2.
        compose.onNodeWithContentDescription("Anki por dia +").performClick()
        compose.onNodeWithText("Hoje").performClick()
        compose.waitForText("Desenhar e salvar Anki (0/2)")

        compose.onNodeWithText("Ajustes").performClick()
        // Choosing the simulated free plan shows the free-tier note and disables the "1 h"
        // interval chip and the Jade swatch.
        compose.onNodeWithText("Grátis").performScrollTo().performClick()
        compose.waitForText("Grátis: intervalo diário", substring = true)
        compose.onAllNodesWithText("1 h").onFirst().assertIsNotEnabled()
        compose.onAllNodesWithContentDescription("Jade").onFirst().assertIsNotEnabled()

        compose.onNodeWithText("Rever tutorial").performScrollTo().performClick()
        compose.waitForText("Escolha o idioma")
    }
}
