/*
 * Shows a traditional and a simplified glyph form. If both strings are equal, it draws one
 * centered glyph with no labels. Otherwise it places two labeled columns side by side, with the
 * traditional form first. The label language depends on the language argument. All glyph sizes
 * come from glyphSize, read as sp.
 */
package com.tellatia.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.tellatia.app.domain.AppLanguage

@Composable
fun IdeogramGlyphPair(
    traditional: String,
    simplified: String,
    language: AppLanguage,
    glyphSize: Float = 56f
) {
    // This is an exact string comparison. On a match, the early return skips the two-column Row,
    // so no labels appear.
    if (traditional == simplified) {
        Text(
            text = traditional,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = glyphSize.sp
        )
        return
    }
    // SpaceEvenly leaves equal gaps before, between and after the two columns across the full
    // width.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // Only PORTUGUESE gets the Portuguese label, and every other AppLanguage falls back to
            // the English one. The simplified label follows the same rule.
            Text(
                text = if (language == AppLanguage.PORTUGUESE) "Tradicional" else "Traditional",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                text = traditional,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = glyphSize.sp
            )
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = if (language == AppLanguage.PORTUGUESE) "Simplificado" else "Simplified",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // The simplified glyph is drawn at 95% size in the variant color. For example, the
            // default 56f gives 53.2sp, so it reads as secondary to the traditional glyph.
            Text(
                text = simplified,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = (glyphSize * 0.95f).sp
            )
        }
    }
}
