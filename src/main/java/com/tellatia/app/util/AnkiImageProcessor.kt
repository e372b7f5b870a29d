package com.tellatia.app.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.Rect
import java.io.ByteArrayOutputStream

/**
 * Prepares an image for Anki export: center-crops to a square (nudged inward by a small inset so
 * the subject sits with breathing room rather than at the edge) and encodes to PNG. Works purely
 * on pixels.
 */
object AnkiImageProcessor {

    /**
     * Center-crops [bytes] (PNG/JPEG) to a square and re-encodes as PNG. [insetFraction] is the
     * margin trimmed from each edge after squaring, clamped to 0..0.35 (0f = exact square,
     * 0.05f = shave 5% inward). Returns the original bytes unchanged if they can't be decoded.
     */
    fun cropToSquare(bytes: ByteArray, insetFraction: Float = 0.05f): ByteArray {
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return bytes
        val side = minOf(src.width, src.height)
        // For a 1000×800 image: side 800, inset 40, cropSide 720.
        val inset = (side * insetFraction.coerceIn(0f, 0.35f)).toInt()
        // Keeps the crop at least 1 pixel when rounding leaves nothing.
        val cropSide = (side - inset * 2).coerceAtLeast(1)
        // Halving the leftover width and height centers the crop; odd remainders round toward the
        // top-left.
        val x = (src.width - cropSide) / 2
        val y = (src.height - cropSide) / 2
        val cropped = Bitmap.createBitmap(src, x, y, cropSide, cropSide)
        return cropped.toPngBytes().also {
            // createBitmap can return src itself when the crop covers it fully, so skip recycling
            // it twice.
            if (cropped !== src) cropped.recycle()
            src.recycle()
        }
    }

    /** Encodes a bitmap to lossless PNG bytes. */
    fun Bitmap.toPngBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** Decodes PNG/JPEG [bytes] to a bitmap, or null if they can't be decoded. */
    fun decodePng(bytes: ByteArray): Bitmap? =
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    /**
     * Letterboxes [src] into a [side]×[side] white canvas, preserving its full content rather than
     * center-cropping. Scales to fit the longest edge, then centers, filling the remaining bands
     * with white.
     */
    fun fitSquare(src: Bitmap, side: Int = 512): Bitmap {
        val out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(AndroidColor.WHITE)
        // Longest edge fills side; a 1024×512 source scales by 0.5 to 512×256 with 128-pixel white
        // bands above and below.
        val scale = side.toFloat() / maxOf(src.width, src.height)
        val w = (src.width * scale).toInt().coerceAtLeast(1)
        // Prevents a zero-height or zero-width destination for very thin sources.
        val h = (src.height * scale).toInt().coerceAtLeast(1)
        val left = (side - w) / 2
        val top = (side - h) / 2
        val dst = Rect(left, top, left + w, top + h)
        // Null source rect draws the whole bitmap, scaled into dst.
        canvas.drawBitmap(src, null, dst, Paint(Paint.ANTI_ALIAS_FLAG))
        return out
    }
}
