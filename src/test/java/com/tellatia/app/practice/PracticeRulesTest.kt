/*
 * Runs the handwriting scorer and the stroke beautifier on real pixels and points, with
 * Robolectric's native graphics so that bitmaps and text are actually drawn. The scorer must tell
 * the glyph itself apart from a blank sheet and from a stray mark in a corner.
 */
package com.tellatia.app.practice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.geometry.Offset
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PracticeRulesTest {
    /**
     * A white 256×256 bitmap that the lambda draws on before it is returned.
     */
    private fun canvas(draw: Canvas.() -> Unit) = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888).apply {
        Canvas(this).apply { drawColor(Color.WHITE) }.draw()
    }

    @Test
    fun scorerRewardsTheGlyphAndNotAStrayMark() {
        // A blank drawing scores 5, not zero.
        assertEquals(5, DrawingScorer.score(canvas {}, "人"))

        val glyph = canvas {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER; textSize = 192f; typeface = Typeface.SERIF
            }
            // Centres the glyph vertically by shifting the baseline down by half of the negative
            // sum of ascent and descent.
            drawText("人", 128f, 128f - (paint.descent() + paint.ascent()) / 2, paint)
        }
        assertTrue(DrawingScorer.score(glyph, "人") >= 80)

        // A solid black square in one corner must score under 40, so ink in the wrong place is not
        // rewarded.
        val stray = canvas { drawRect(0f, 0f, 20f, 20f, Paint().apply { color = Color.BLACK }) }
        assertTrue(DrawingScorer.score(stray, "人") < 40)
    }

    @Test
    fun beautifyKeepsEndsAndACorner() {
        // An L-shaped stroke of 101 points runs right along the top and then down. Beautifying
        // must keep both end points and keep a point within 3 px of the corner at (100, 0).
        val stroke = (0..50).map { Offset(it * 2f, 0f) } + (1..50).map { Offset(100f, it * 2f) }
        val out = StrokeBeautifier.beautify(stroke)
        assertEquals(Offset(0f, 0f), out.first())
        assertEquals(Offset(100f, 100f), out.last())
        assertTrue(out.any { (it - Offset(100f, 0f)).getDistance() < 3f })

        // A move of half a pixel from the last point must not add a point during live smoothing.
        val steady = StrokeBeautifier.liveSmoothAppend(listOf(Offset(0f, 0f)), Offset(0.5f, 0f))
        assertEquals(1, steady.size)
    }
}
