/*
 * Checks the image helpers on real bitmaps with native graphics: cropping PNG bytes to an inset
 * square, and fitting a wide bitmap into a square without cutting any of it off.
 */
package com.tellatia.app.util

import android.graphics.Bitmap
import android.graphics.Color
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tellatia.app.util.AnkiImageProcessor.toPngBytes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AnkiImageProcessorTest {
    @Test
    fun cropsToAnInsetSquareAndPassesUndecodableBytes() {
        val photo = Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).toPngBytes()
        // From a 1000×800 image the square side is 720, less than the 800 short side, so the crop
        // is inset from every edge.
        val cropped = AnkiImageProcessor.decodePng(AnkiImageProcessor.cropToSquare(photo))!!
        assertEquals(720, cropped.width)
        assertEquals(720, cropped.height)

        // Bytes that don't decode as an image come back unchanged.
        val junk = byteArrayOf(1, 2, 3)
        assertArrayEquals(junk, AnkiImageProcessor.cropToSquare(junk))
    }

    @Test
    fun fitSquareKeepsTheWholeImage() {
        val wide = Bitmap.createBitmap(1024, 512, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // A 2:1 red image fitted into 512 spans the full width but only a middle band, so a point
        // near the top stays white while both side edges are red.
        val out = AnkiImageProcessor.fitSquare(wide, 512)
        assertEquals(Color.WHITE, out.getPixel(256, 10))
        assertEquals(Color.RED, out.getPixel(0, 256))
        assertEquals(Color.RED, out.getPixel(511, 256))
    }
}
