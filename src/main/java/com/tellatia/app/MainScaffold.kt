/*
 * Builds the app's top-level layout from the view model's settings flow. The language picks the
 * tab labels, the accent hex tints the background, and a saved integer index chooses which of
 * three screens fills the scaffold body. The onboarding composable wraps the tutorial and passes
 * its language choice, notification opt-in and completion back to the view model. Both composables
 * collect settings themselves, so a language change relabels the tabs or the tutorial as soon as
 * the flow emits.
 */
package com.tellatia.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Style
import androidx.compose.material.icons.filled.Today
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.ui.anki.AnkiScreen
import com.tellatia.app.ui.settings.SettingsScreen
import com.tellatia.app.ui.theme.TellatiaBackground
import com.tellatia.app.ui.theme.tellatiaPanelColor
import com.tellatia.app.ui.today.TodayScreen
import com.tellatia.app.ui.tutorial.TutorialScreen

/** The app's main screen: the background and a bottom bar with Today, Anki and Settings. */
@Composable
fun MainScaffold(vm: AppViewModel) {
    // Because the flow is collected here, every settings emission recomposes the whole scaffold,
    // tab labels included.
    val settings by vm.settings.collectAsState()
    val lang = settings.language
    // rememberSaveable keeps the selected tab across configuration changes and saved-state
    // restores. The value is a position in tabs below: 0 is Today, 1 is Anki and 2 is Settings.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Each entry pairs a label with its icon. The list order defines the indices that the when
    // block below switches on, so reordering entries here must be mirrored there. Portuguese and
    // Spanish share one Settings label, and Anki is the same in every language.
    val tabs = listOf(
        when (lang) {
            AppLanguage.PORTUGUESE -> "Hoje"
            AppLanguage.SPANISH -> "Hoy"
            AppLanguage.ENGLISH -> "Today"
        } to Icons.Filled.Today,
        "Anki" to Icons.Filled.Style,
        when (lang) {
            AppLanguage.PORTUGUESE, AppLanguage.SPANISH -> "Ajustes"
            AppLanguage.ENGLISH -> "Settings"
        } to Icons.Filled.Settings,
    )

    TellatiaBackground(settings.effectiveAccentHex) {
        // A transparent container lets the tinted TellatiaBackground show behind both the bar area
        // and the body.
        Scaffold(
            containerColor = Color.Transparent,
            bottomBar = {
                NavigationBar(containerColor = tellatiaPanelColor()) {
                    // The tab's index is both its selected test and the value written on click, so
                    // selection follows list position.
                    tabs.forEachIndexed { i, (title, icon) ->
                        NavigationBarItem(
                            selected = tab == i,
                            onClick = { tab = i },
                            icon = { Icon(icon, null) },
                            label = { Text(title) },
                        )
                    }
                }
            },
        ) { padding ->
            Box(Modifier.padding(padding).consumeWindowInsets(padding)) {
                // Every index other than 0 and 1 falls to Settings, so the branch has a screen for
                // any saved value.
                when (tab) {
                    0 -> TodayScreen(vm)
                    1 -> AnkiScreen(vm)
                    else -> SettingsScreen(vm)
                }
            }
        }
    }
}

/** The first-run tutorial on an opaque surface, so the main screen beneath neither shows nor takes taps. */
@Composable
fun OnboardingScreen(vm: AppViewModel) {
    val settings by vm.settings.collectAsState()
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // safeDrawingPadding keeps the tutorial clear of the system bars and cutouts, because this
        // surface has no Scaffold to supply insets.
        Box(Modifier.safeDrawingPadding()) {
            TutorialScreen(
                language = settings.language,
                onLanguageChange = { vm.setLanguage(it) },
                onEnableOngoingNotification = { vm.setIslandEnabled(true) },
                onDone = { vm.completeTutorial() },
            )
        }
    }
}
