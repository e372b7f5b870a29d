package com.tellatia.app.ui.anki

import android.content.Context
import android.net.Uri
import com.tellatia.app.AppViewModel
import com.tellatia.app.domain.AnkiCard
import com.tellatia.app.util.AnkiImageProcessor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads the picked photo on the IO dispatcher, crops it on the default dispatcher and stores it on the card. */
suspend fun pickPhotoAndCrop(vm: AppViewModel, card: AnkiCard, context: Context, uri: Uri) {
    // A null read ends the pick here, so the card's existing photo is left unchanged and nothing
    // is cropped.
    val raw = withContext(Dispatchers.IO) { readPhotoBytes(context, uri) } ?: return
    val cropped = withContext(Dispatchers.Default) { cropPhoto(raw) }
    // Runs back on the caller's dispatcher, after both context switches have returned.
    vm.setPhoto(card.id, cropped)
}

/** The picked content's bytes, or null when the resolver can't open it. */
fun readPhotoBytes(context: Context, uri: Uri): ByteArray? =
    runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()

/** Square-crops the photo and encodes it as PNG, as the Anki export does. */
fun cropPhoto(bytes: ByteArray): ByteArray = AnkiImageProcessor.cropToSquare(bytes)
