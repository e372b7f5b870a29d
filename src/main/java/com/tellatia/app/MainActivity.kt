/*
 * Turns on edge-to-edge drawing with transparent status and navigation bars, then builds the
 * Compose UI around one AppViewModel made through its factory from the application object. The
 * view model's settings flow sets the theme accent and decides whether onboarding covers the
 * scaffold, and bootstrap is started when the content enters composition.
 */
package com.tellatia.app

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellatia.app.ui.theme.TellatiaTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        setContent {
            // The cast works only when the manifest names TellatiaApp as the application class;
            // otherwise it throws ClassCastException.
            val app = application as TellatiaApp
            // viewModel keeps one instance per activity across recompositions and configuration
            // changes, so the factory only runs when none exists yet.
            val vm: AppViewModel = viewModel(factory = AppViewModel.Factory(app))
            val settings by vm.settings.collectAsState()
            val systemDark = isSystemInDarkTheme()

            // The Unit key never changes, so bootstrap runs once per composition, not on each
            // recomposition; a recreated activity runs it again against the retained view model.
            LaunchedEffect(Unit) { vm.bootstrap() }

            TellatiaTheme(settings.effectiveAccentHex, systemDark) {
                Box(Modifier.fillMaxSize()) {
                    MainScaffold(vm)
                    // Onboarding is drawn over the scaffold rather than replacing it, so the main
                    // UI stays composed underneath until hasCompletedTutorial turns true.
                    if (!settings.hasCompletedTutorial) {
                        OnboardingScreen(vm)
                    }
                }
            }
        }
    }
}
