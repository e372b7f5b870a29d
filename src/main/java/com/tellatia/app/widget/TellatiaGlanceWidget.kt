/*
 * Renders the home-screen widget. On each update it reads the first settings value, loads the
 * ideogram catalog off the main thread, picks one ideogram for the current time and draws it in
 * one of three layouts. Glance is asked for three fixed sizes. For each size, LocalSize decides
 * between the large, medium and small composables, which share the glyph-row and colorFromHex
 * helpers. The receiver class is the entry point Android calls, and it hands widget work to a
 * TellatiaGlanceWidget instance.
 */
package com.tellatia.app.widget

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.GlanceTheme
import androidx.glance.LocalSize
import androidx.glance.action.actionStartActivity
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import com.tellatia.app.MainActivity
import com.tellatia.app.TellatiaApp
import com.tellatia.app.domain.AppLanguage
import com.tellatia.app.domain.DailyIdeogramSelector
import com.tellatia.app.domain.Ideogram
import com.tellatia.app.ui.theme.AccentPresets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/** The home-screen widget (第一): the widget stream's ideogram in the layout that fits its size. */
class TellatiaGlanceWidget : GlanceAppWidget() {
    /**
     * In responsive mode Glance composes the content once per listed size, so the layout switch
     * below sees SMALL, MEDIUM and LARGE in turn.
     */
    override val sizeMode = SizeMode.Responsive(setOf(SMALL, MEDIUM, LARGE))

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Requires the application class to be TellatiaApp; otherwise this cast throws
        // ClassCastException and no content is provided.
        val app = context.applicationContext as TellatiaApp
        // Only the current settings value is taken, so later settings changes reach the widget
        // only when provideGlance runs again.
        val settings = app.prefs.settings.first()
        // The catalog is loaded on the IO dispatcher so the read does not block the calling
        // thread.
        val catalog = withContext(Dispatchers.IO) { app.ideograms.loadAll() }
        // The current time goes in as whole epoch seconds (milliseconds divided by 1000), together
        // with the interval in seconds. The ideogram is fixed before provideContent, so every size
        // variant shows the same one.
        val ideogram = DailyIdeogramSelector.widgetIdeogram(
            System.currentTimeMillis() / 1000, settings.effectiveWidgetInterval.seconds, catalog
        )
        provideContent {
            GlanceTheme {
                val size = LocalSize.current
                // The click action covers the whole box, so a tap anywhere on the widget launches
                // MainActivity.
                Box(GlanceModifier.fillMaxSize().clickable(actionStartActivity<MainActivity>())) {
                    // Height is tested before width. A 250x250 or even a 110x250 size gets
                    // LargeWidget, 250x110 fails the height test but passes width and gets
                    // MediumWidget, and 110x110 falls through to SmallWidget.
                    when {
                        size.height >= LARGE.height -> LargeWidget(ideogram, settings.language, settings.effectiveAccentHex)
                        size.width >= MEDIUM.width -> MediumWidget(ideogram, settings.language, settings.effectiveAccentHex)
                        else -> SmallWidget(ideogram, settings.language, settings.effectiveAccentHex)
                    }
                }
            }
        }
    }

    /**
     * These sizes are both the responsive set and the thresholds of the layout switch, so changing
     * one also moves a layout breakpoint.
     */
    companion object {
        val SMALL = DpSize(110.dp, 110.dp)
        val MEDIUM = DpSize(250.dp, 110.dp)
        val LARGE = DpSize(250.dp, 250.dp)
    }
}

/**
 * Android delivers widget updates to this receiver, which forwards them to the widget instance
 * held below.
 */
class TellatiaGlanceWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = TellatiaGlanceWidget()
}

/** The responsive ideogram layouts for the three widget sizes. */
@Composable
internal fun SmallWidget(ideogram: Ideogram, language: AppLanguage, accentHex: String) {
    // Each layout parses the accent string itself; a string that is not valid hex gives the first
    // preset swatch color.
    val accent = colorFromHex(accentHex)
    Column(
        modifier = GlanceModifier.fillMaxSize()
            .background(GlanceTheme.colors.widgetBackground).padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The small layout uses the shared glyph row, which drops the simplified glyph when
        // hasDistinctScripts is false.
        GlyphsRow(ideogram, tradSize = 28.sp, simpSize = 22.sp)
        Spacer(GlanceModifier.height(4.dp))
        Text(
            ideogram.pinyin,
            style = TextStyle(color = accent, fontSize = 14.sp, fontWeight = FontWeight.Bold),
        )
        Spacer(GlanceModifier.height(4.dp))
        // The meaning is the only text under the pinyin here and is capped at three lines.
        Text(
            ideogram.meanings.text(language),
            style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 12.sp),
            maxLines = 3,
        )
    }
}

@Composable
internal fun MediumWidget(ideogram: Ideogram, language: AppLanguage, accentHex: String) {
    val accent = colorFromHex(accentHex)
    // Two columns: the glyphs on the left at their natural width and the text on the right.
    Row(
        modifier = GlanceModifier.fillMaxSize()
            .background(GlanceTheme.colors.widgetBackground).padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                ideogram.traditional,
                style = TextStyle(
                    color = GlanceTheme.colors.onSurface,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            if (ideogram.hasDistinctScripts) {
                Text(
                    ideogram.simplified,
                    style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 24.sp),
                )
            }
        }
        Spacer(GlanceModifier.width(14.dp))
        // defaultWeight gives this column all the width left after the glyph column and spacer, so
        // long text wraps or clips here instead of squeezing the glyphs.
        Column(modifier = GlanceModifier.defaultWeight()) {
            Text(
                ideogram.pinyin,
                style = TextStyle(color = accent, fontSize = 16.sp, fontWeight = FontWeight.Bold),
            )
            Spacer(GlanceModifier.height(4.dp))
            Text(
                ideogram.meanings.text(language),
                style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 13.sp),
                maxLines = 2,
            )
            Spacer(GlanceModifier.height(6.dp))
            // The example phrase and its pinyin are each held to one line so both fit under the
            // meaning at this height.
            Text(
                ideogram.example.phrase,
                style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium),
                maxLines = 1,
            )
            Text(
                ideogram.example.pinyin,
                style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 11.sp),
                maxLines = 1,
            )
        }
    }
}

@Composable
internal fun LargeWidget(ideogram: Ideogram, language: AppLanguage, accentHex: String) {
    val accent = colorFromHex(accentHex)
    Column(
        modifier = GlanceModifier.fillMaxSize()
            .background(GlanceTheme.colors.widgetBackground).padding(16.dp),
    ) {
        // Header row with the glyphs on the left and the pinyin pushed to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                ideogram.traditional,
                style = TextStyle(
                    color = GlanceTheme.colors.onSurface,
                    fontSize = 44.sp,
                    fontWeight = FontWeight.Bold,
                ),
            )
            if (ideogram.hasDistinctScripts) {
                Spacer(GlanceModifier.width(10.dp))
                Text(
                    ideogram.simplified,
                    style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 30.sp),
                )
            }
            // This weighted spacer takes up the free width in the row, which is what right-aligns
            // the pinyin.
            Spacer(GlanceModifier.defaultWeight())
            Text(
                ideogram.pinyin,
                style = TextStyle(color = accent, fontSize = 18.sp, fontWeight = FontWeight.Bold),
            )
        }
        Spacer(GlanceModifier.height(8.dp))
        Text(
            ideogram.meanings.text(language),
            style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Medium),
            maxLines = 2,
        )
        Spacer(GlanceModifier.height(10.dp))
        Text(
            ideogram.example.phrase,
            style = TextStyle(color = GlanceTheme.colors.onSurface, fontSize = 18.sp, fontWeight = FontWeight.Medium),
            maxLines = 2,
        )
        Spacer(GlanceModifier.height(2.dp))
        Text(
            ideogram.example.pinyin,
            style = TextStyle(color = accent, fontSize = 13.sp),
            maxLines = 1,
        )
        Spacer(GlanceModifier.height(2.dp))
        // Only the large layout shows the example's meaning; the medium one stops at the example
        // pinyin and the small one shows no example.
        Text(
            ideogram.example.meanings.text(language),
            style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = 13.sp),
            maxLines = 2,
        )
    }
}

/** Traditional + simplified glyphs row; collapses to one glyph when they're identical. */
@Composable
private fun GlyphsRow(ideogram: Ideogram, tradSize: TextUnit, simpSize: TextUnit) {
    // The caller chooses the font sizes. In the distinct case the smaller simplified glyph is
    // bottom-aligned beside the traditional one with an 8dp gap.
    if (ideogram.hasDistinctScripts) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                ideogram.traditional,
                style = TextStyle(
                    color = GlanceTheme.colors.onSurface,
                    fontSize = tradSize,
                    fontWeight = FontWeight.Bold,
                ),
            )
            Spacer(GlanceModifier.width(8.dp))
            Text(
                ideogram.simplified,
                style = TextStyle(color = GlanceTheme.colors.onSurfaceVariant, fontSize = simpSize),
            )
        }
    } else {
        Text(
            ideogram.traditional,
            style = TextStyle(
                color = GlanceTheme.colors.onSurface,
                fontSize = tradSize,
                fontWeight = FontWeight.Bold,
            ),
        )
    }
}

/** Parses an RGB hex string, falling back to the first accent swatch when it isn't valid hex. */
private fun colorFromHex(hex: String): ColorProvider {
    // Example: "#FF8800" loses its '#', parses to 0xFF8800 and gives channels 255, 136 and 0, that
    // is 1.0, about 0.533 and 0.0.
    val rgb = hex.removePrefix("#").toLongOrNull(16) ?: AccentPresets.swatches.first().hex.toLong(16)
    // channel(shift) takes one byte and scales it to 0..1; bits above the low 24, such as an alpha
    // byte in an eight-digit string, are never read.
    fun channel(shift: Int) = ((rgb shr shift) and 0xFF) / 255f
    // A ColorProvider built from a single Color is fixed, so the accent does not change between
    // light and dark themes.
    return ColorProvider(Color(channel(16), channel(8), channel(0)))
}
