/*
 * Scores a user's drawing against a glyph by rendering the glyph black on white in a 128-pixel
 * square and scaling the user bitmap to the same square. Dark pixels are counted in each image and
 * in both. The counts give recall, precision and overlap ratios, which are blended, curved upward
 * and then raised to a floor set by recall bands.
 */
package com.tellatia.app.practice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import kotlin.math.pow

object DrawingScorer {

    /** Score 0–100 — recall-weighted (must reward actually drawing the glyph). */
    fun score(user: Bitmap, glyph: String): Int {
        val size = 128
        val target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(target)
        canvas.drawColor(Color.WHITE)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            textAlign = Paint.Align.CENTER
            textSize = size * 0.75f
            typeface = Typeface.SERIF
        }
        // Centres the text vertically: ascent is negative and descent positive, so half their sum
        // shifts the baseline to put the glyph's middle at the canvas centre.
        val y = size / 2f - (paint.descent() + paint.ascent()) / 2
        canvas.drawText(glyph, size / 2f, y, paint)
        val scaled = Bitmap.createScaledBitmap(user, size, size, true)

        var targetInk = 0
        var userInk = 0
        var inter = 0
        var userInTarget = 0
        for (i in 0 until size * size) {
            val x = i % size
            val y = i / size
            val tInk = isInk(target.getPixel(x, y))
            val uInk = isInk(scaled.getPixel(x, y))
            if (tInk) targetInk++
            if (uInk) userInk++
            if (tInk && uInk) {
                inter++
                userInTarget++
            }
        }
        // A blank drawing or a glyph that rendered no ink gets a fixed 5.
        if (userInk == 0 || targetInk == 0) return 5

        val recall = userInTarget.toFloat() / targetInk
        val precision = inter.toFloat() / userInk
        val iou = inter.toFloat() / (targetInk + userInk - inter).coerceAtLeast(1)
        val blended = recall * 0.7f + precision * 0.12f + iou * 0.18f
        // The exponent below 1 lifts mid-range scores, e.g. blended 0.5 → 0.5^0.68 ≈ 0.624, × 1.18
        // ≈ 0.737, giving raw 73.
        val generous = blended.pow(0.68f) * 1.18f
        var raw = (generous * 100).toInt().coerceIn(0, 100)
        // The recall bands only raise the score, e.g. recall 0.6 with raw 50 becomes 72.
        raw = when {
            recall >= 0.55f -> maxOf(raw, 72)
            recall >= 0.4f -> maxOf(raw, 58)
            recall >= 0.22f -> maxOf(raw, 40)
            else -> raw
        }
        return minOf(100, raw)
    }

    private fun isInk(pixel: Int): Boolean {
        val r = Color.red(pixel)
        val g = Color.green(pixel)
        val b = Color.blue(pixel)
        // A pixel counts as ink when its channel sum is below 600 of a possible 765; alpha is
        // ignored.
        return r + g + b < 600
    }
}
