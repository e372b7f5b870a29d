/*
 * Renders the settings tab as one scrolling column of titled panels. Each control shows a field of
 * the settings state collected from AppViewModel and writes changes back through one of its
 * setters, so the screen redraws only when the view model emits the new state. Every label is
 * picked per AppLanguage by label. Interval chips and colour swatches are disabled when
 * Entitlements denies them for the effective premium flag. Switching the ongoing notification on
 * first creates its channel, then either enables it or, on Android 13 and above without
 * permission, asks for POST_NOTIFICATIONS and enables it only if that is granted.
 */
package com.tellatia.app.ui.settings

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellatia.app.AppViewModel
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.domain.Entitlements
import com.tellatia.app.domain.FluencyGoals
import com.tellatia.app.domain.RefreshInterval
import com.tellatia.app.notification.IdeogramOngoingNotification
import com.tellatia.app.ui.theme.AccentPresets
import com.tellatia.app.ui.theme.fromHex
import com.tellatia.app.ui.theme.tellatiaPanelColor

/**
 * Holds no local state: every control reads the collected settings, and a tap calls the view
 * model. A switch or chip therefore flips only after the stored value comes back through
 * vm.settings.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(vm: AppViewModel) {
    val settings by vm.settings.collectAsState()
    val lang = settings.language
    val context = LocalContext.current
    // Both flags come from effectivePremium. The free-tier note further down is shown when either
    // one is false.
    val canIntervals = Entitlements.canChangeIntervals(settings.effectivePremium)
    val canAppearance = Entitlements.canCustomizeAppearance(settings.effectivePremium)
    // One secondary text colour, shared by the interval caption and the free-tier note.
    val secondary = MaterialTheme.colorScheme.onSurfaceVariant

    // As in the tutorial: the notification is turned on only once the permission is granted.
    val notifPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> if (granted) vm.setIslandEnabled(true) }

    // The app bar stays fixed above the scrolling panels.
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(label(lang, "Ajustes", "Ajustes", "Settings"), fontWeight = FontWeight.SemiBold) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )
        // weight(1f) gives the scrolling column the height left under the app bar. The paddings
        // come after verticalScroll, so they sit inside the scrolled content and the 16dp bottom
        // gap appears only at the end of the list.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // One chip per AppLanguage entry, selected when it equals the current language. After
            // setLanguage takes effect, every label on this screen switches, because they all read
            // lang.
            Section(label(lang, "Idioma", "Idioma", "Language")) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppLanguage.entries.forEach { l ->
                        FilterChip(selected = lang == l, onClick = { vm.setLanguage(l) }, label = { Text(l.displayName) })
                    }
                }
            }

            // Each Stepper is bounded by its pair of FluencyGoals constants. The view model
            // receives value±1 as is, since the bound is kept only by disabling the button at the
            // edge.
            Section(label(lang, "Metas", "Metas", "Goals")) {
                Stepper(label(lang, "Anki por dia", "Anki por día", "Anki per day"), settings.ankiDailyGoal,
                    FluencyGoals.MIN_DAILY, FluencyGoals.MAX_DAILY) { vm.setDailyGoal(it) }
                Stepper(label(lang, "Anki por semana", "Anki por semana", "Anki per week"), settings.ankiWeeklyGoal,
                    FluencyGoals.MIN_WEEKLY, FluencyGoals.MAX_WEEKLY) { vm.setWeeklyGoal(it) }
                Stepper(label(lang, "Anki por mês", "Anki por mes", "Anki per month"), settings.ankiMonthlyGoal,
                    FluencyGoals.MIN_MONTHLY, FluencyGoals.MAX_MONTHLY) { vm.setMonthlyGoal(it) }
                Stepper(label(lang, "Novos por semana", "Nuevos por semana", "New per week"), settings.fluencyWeeklyNewGoal,
                    FluencyGoals.MIN_WEEKLY_NEW, FluencyGoals.MAX_WEEKLY_NEW) { vm.setWeeklyNewGoal(it) }
                // Switches the daily speaking obligation on or off; the stored flag decides
                // whether the switch shows as checked.
                SwitchRow(label(lang, "Obrigação de falar", "Deber de hablar", "Speak duty"), settings.speakDailyObligationEnabled) {
                    vm.setSpeakDuty(it)
                }
            }

            // Switching this notification off needs no permission. Switching it on goes through
            // the channel and permission steps below.
            Section(label(lang, "Notificação fixa (第二)", "Notificación fija (第二)", "Ongoing notification (第二)")) {
                SwitchRow(label(lang, "Ativada", "Activada", "On"), settings.islandEnabled) { on ->
                    if (!on) {
                        vm.setIslandEnabled(false)
                    } else {
                        // The channel is created on every attempt to switch on, before either
                        // enabling directly or asking for the permission.
                        IdeogramOngoingNotification.ensureChannel(context)
                        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
                        // Below that, or when it is already held, the notification is enabled at
                        // once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            !IdeogramOngoingNotification.hasPermission(context)
                        ) {
                            // Enabling happens only in the launcher's callback when the permission
                            // is granted. After a denial islandEnabled stays false, so the switch
                            // snaps back to off.
                            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else {
                            vm.setIslandEnabled(true)
                        }
                    }
                }
                Text(label(lang, "Intervalo", "Intervalo", "Interval"), color = secondary, style = MaterialTheme.typography.labelSmall)
                // The notification keeps its own refresh interval, separate from the widget's.
                // Both are gated by the same canIntervals flag.
                IntervalChips(settings.islandInterval, canIntervals) { vm.setIslandInterval(it) }
            }

            Section(label(lang, "Intervalo do widget (第一)", "Intervalo del widget (第一)", "Widget interval (第一)")) {
                // Same chips as above, bound to widgetInterval and setWidgetInterval.
                IntervalChips(settings.widgetInterval, canIntervals) { vm.setWidgetInterval(it) }
            }

            Section(label(lang, "Cor de destaque", "Color de acento", "Accent colour")) {
                // Accent and brush use the same preset swatches, but each stores its own hex
                // field.
                Swatches(settings.accentHex, canAppearance) { vm.setAccent(it) }
            }
            Section(label(lang, "Cor do pincel", "Color del pincel", "Brush colour")) {
                Swatches(settings.brushInkHex, canAppearance) { vm.setBrush(it) }
            }
            // The same note as Today's: free tiers keep the daily interval and the default colours.
            if (!canIntervals || !canAppearance) {
                Text(
                    label(lang, "Grátis: intervalo diário e cores padrão. Premium desbloqueia.",
                        "Gratis: intervalo diario y colores por defecto. Premium los desbloquea.",
                        "Free: daily interval and default colours. Premium unlocks them."),
                    color = secondary,
                    style = MaterialTheme.typography.labelMedium
                )
            }

            // The override switch and the plan chips write independent fields. The two chips show
            // one boolean, devSimulatedPremium, from both sides, and they stay enabled whatever
            // the override switch says.
            Section(label(lang, "Desenvolvedor", "Desarrollador", "Developer")) {
                SwitchRow(label(lang, "Substituir plano", "Sustituir plan", "Developer override"), settings.devOverrideEnabled) {
                    vm.setDevOverride(it)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(
                        selected = !settings.devSimulatedPremium,
                        onClick = { vm.setDevSimulatedPremium(false) },
                        label = { Text(label(lang, "Grátis", "Gratis", "Free")) }
                    )
                    FilterChip(
                        selected = settings.devSimulatedPremium,
                        onClick = { vm.setDevSimulatedPremium(true) },
                        label = { Text("Premium") }
                    )
                }
            }

            // Asks the view model to show the tutorial again. MainScreenTest expects its language
            // page to appear after this tap.
            OutlinedButton(onClick = { vm.replayTutorial() }, modifier = Modifier.fillMaxWidth()) {
                Text(label(lang, "Rever tutorial", "Repetir tutorial", "Replay tutorial"))
            }
        }
    }
}

/**
 * A rounded panel that draws the title first and then the caller's content. The content is a
 * ColumnScope lambda, so callers place rows straight into the panel's column with 8dp between
 * them.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(tellatiaPanelColor())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = {
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            content()
        }
    )
}

/**
 * The title takes all width left of the switch. It is also the switch's contentDescription, which
 * is how tests find the switch by a label such as "On".
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, modifier = Modifier.semantics { contentDescription = title })
    }
}

/** A value with − and + buttons that stop at the bounds. */
@Composable
private fun Stepper(title: String, value: Int, min: Int, max: Int, onChange: (Int) -> Unit) {
    // Example: with value 1, min 1 and max 3, minus is disabled and plus sends 2; at 3 plus is
    // disabled. The icons are described as "$title −" and "$title +", for example "Anki por dia
    // +".
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
        IconButton(onClick = { onChange(value - 1) }, enabled = value > min) {
            Icon(Icons.Filled.Remove, contentDescription = "$title −")
        }
        Text(value.toString(), fontWeight = FontWeight.SemiBold)
        IconButton(onClick = { onChange(value + 1) }, enabled = value < max) {
            Icon(Icons.Filled.Add, contentDescription = "$title +")
        }
    }
}

/**
 * One chip per RefreshInterval entry. When enabled is false every chip is disabled, including the
 * selected one, but the selection still shows.
 */
@Composable
private fun IntervalChips(selected: RefreshInterval, enabled: Boolean, onSelect: (RefreshInterval) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(RefreshInterval.entries) { interval ->
            FilterChip(
                selected = selected == interval,
                onClick = { onSelect(interval) },
                enabled = enabled,
                label = { Text(intervalLabel(interval)) }
            )
        }
    }
}

/** One round swatch per preset; the selected one is ringed. */
@Composable
private fun Swatches(selectedHex: String, enabled: Boolean, onSelect: (String) -> Unit) {
    // When disabled, the whole row is dimmed to 40% opacity, and clicks are switched off per
    // swatch below.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.alpha(if (enabled) 1f else 0.4f)) {
        AccentPresets.swatches.forEach { swatch ->
            val isSelected = swatch.hex.equals(selectedHex.removePrefix("#"), ignoreCase = true)
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color.fromHex(swatch.hex))
                    .border(if (isSelected) 3.dp else 0.dp, MaterialTheme.colorScheme.onSurface, CircleShape)
                    .clickable(enabled = enabled) { onSelect(swatch.hex) }
                    .semantics { contentDescription = swatch.name; this.selected = isSelected }
            )
        }
    }
}

/**
 * Intervals under an hour show whole minutes, others whole hours, both by integer division. 900 s
 * gives "15 min", 3600 s gives "1 h", and 5400 s also gives "1 h".
 */
private fun intervalLabel(interval: RefreshInterval): String = when {
    interval.seconds < 3_600 -> "${interval.seconds / 60} min"
    else -> "${interval.seconds / 3_600} h"
}

/**
 * An exhaustive when over the three languages. Adding an AppLanguage entry will not compile until
 * a branch is added here, and every caller passes the three strings in Portuguese, Spanish,
 * English order.
 */
private fun label(lang: AppLanguage, pt: String, es: String, en: String) = when (lang) {
    AppLanguage.PORTUGUESE -> pt
    AppLanguage.SPANISH -> es
    AppLanguage.ENGLISH -> en
}
