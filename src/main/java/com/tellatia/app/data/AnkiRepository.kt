package com.tellatia.app.data

import android.content.Context
import com.tellatia.app.domain.AnkiCard
import com.tellatia.app.domain.AnkiSrs
import com.tellatia.app.domain.AnkiUserExample
import com.tellatia.app.domain.FluencyGoals
import com.tellatia.app.domain.FluencyProgress
import com.tellatia.app.domain.Ideogram
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persiste o deck de flashcards do usuário. Para cada caractere salvo o app cria um cartão para a
 * forma tradicional e, quando as grafias diferem, outro para a simplificada, ambos apontando para o
 * mesmo PNG do desenho à mão livre.
 */
class AnkiRepository(private val context: Context) {
    /**
     * Unknown keys in the JSON file are skipped, so entries with fields this AnkiCard does not
     * declare still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }
    private val mutex = Mutex()

    private val _cards = MutableStateFlow<List<AnkiCard>>(emptyList())
    val cards: StateFlow<List<AnkiCard>> = _cards.asStateFlow()

    /**
     * A getter rather than a stored value, so the folder is created again on each access before a
     * file is read or written in it.
     */
    private val rootDir: File
        get() = File(context.filesDir, "Tellatia").apply { mkdirs() }

    private val mediaDir: File
        get() = File(rootDir, "AnkiMedia").apply { mkdirs() }

    private val cardsFile: File
        get() = File(rootDir, "anki-cards.json")

    /**
     * The deck is replaced, never merged: a missing file gives an empty deck.
     */
    suspend fun load() = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (!cardsFile.exists()) {
                _cards.value = emptyList()
                return@withLock
            }
            val text = cardsFile.readText()
            // If the text does not decode as a card list, the deck is published as empty and the
            // file is kept aside first, so the next save does not overwrite the only copy.
            val decoded = runCatching {
                json.decodeFromString<List<AnkiCard>>(text)
            }.getOrElse {
                cardsFile.copyTo(File(rootDir, "anki-cards-${System.currentTimeMillis()}.json.bak"))
                emptyList()
            }
            _cards.value = decoded
        }
    }

    /**
     * The caller must hold the mutex. The file is written before the flow is updated, so
     * collectors only see a list that was written to disk.
     */
    private suspend fun persistLocked(list: List<AnkiCard>) {
        cardsFile.writeText(json.encodeToString(list))
        _cards.value = list
    }

    fun imageFile(card: AnkiCard): File = File(mediaDir, card.imageFileName)

    /** Arquivo da foto do cartão, ou null se o cartão não tem uma. */
    fun photoFile(card: AnkiCard): File? =
        card.photoFileName?.let { File(mediaDir, it) }?.takeIf { it.exists() }

    /** Arquivo do clipe de áudio da pronúncia, ou null se não há. */
    fun audioFile(card: AnkiCard): File? =
        card.audioFileName?.let { File(mediaDir, it) }?.takeIf { it.exists() }

    /** Resolve o caminho de um arquivo de mídia pelo nome. */
    fun mediaFile(name: String): File = File(mediaDir, name)

    private fun deleteMedia(name: String?) {
        if (name.isNullOrBlank()) return
        runCatching { File(mediaDir, name).delete() }
    }

    // ----- Exemplos do dicionário -----
    /** Preenche a frase de exemplo (frase, pinyin e significados en/pt) a partir do verbete. */
    private fun withExampleFrom(card: AnkiCard, ideogram: Ideogram): AnkiCard =
        card.copy(
            defaultExamplePhrase = ideogram.example.phrase,
            defaultExamplePinyin = ideogram.example.pinyin,
            defaultExampleMeaningEN = ideogram.example.meanings.en,
            defaultExampleMeaningPT = ideogram.example.meanings.pt
        )

    /** Cria um `AnkiCard` novo, ainda sem revisões, com o desenho e o exemplo do verbete. */
    private fun newCard(
        ideogram: Ideogram,
        fileName: String,
        now: Long,
        targetScript: String,
        strokeAccuracyPercentage: Int
    ): AnkiCard = withExampleFrom(
        AnkiCard(
            ideogramID = ideogram.id,
            traditional = ideogram.traditional,
            simplified = ideogram.simplified,
            pinyin = ideogram.pinyin,
            meaningEN = ideogram.meanings.en,
            meaningPT = ideogram.meanings.pt,
            meaningES = ideogram.meanings.es,
            script = targetScript,
            accuracy = strokeAccuracyPercentage,
            imageFileName = fileName,
            createdAtEpochMs = now,
            dueAtEpochMs = now
        ),
        ideogram
    )

    /**
     * Salva o desenho e adiciona 1 ou 2 cartões: tradicional e simplificada, quando houver duas
     * grafias distintas. Retorna quantos cartões foram adicionados.
     */
    suspend fun saveDrawing(
        ideogram: Ideogram,
        bitmap: android.graphics.Bitmap,
        accuracyTraditional: Int,
        accuracySimplified: Int
    ): Int = withContext(Dispatchers.IO) {
        mutex.withLock {
            // A fresh random name per drawing, so a new PNG never overwrites one that another card
            // still points to.
            val fileName = "${UUID.randomUUID()}.png"
            FileOutputStream(File(mediaDir, fileName)).use { out ->
                bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
            }

            val now = System.currentTimeMillis()
            val updated = _cards.value.toMutableList()
            // Mesma imagem para as duas faces (tradicional e simplificada); cada uma tem sua própria agenda SRS.
            updated += newCard(ideogram, fileName, now, targetScript = "traditional", strokeAccuracyPercentage = accuracyTraditional)
            if (ideogram.hasDistinctScripts) {
                updated += newCard(ideogram, fileName, now, targetScript = "simplified", strokeAccuracyPercentage = accuracySimplified)
            }
            // This matches the number of cards appended above: 2 when the scripts differ,
            // otherwise 1.
            val added = if (ideogram.hasDistinctScripts) 2 else 1
            persistLocked(updated)
            added
        }
    }

    /**
     * Substitui o desenho e a acurácia de um cartão: troca o PNG e apaga o anterior para não deixar
     * lixo. Retorna o cartão atualizado ou null se não existe.
     */
    suspend fun replaceDrawing(cardId: String, accuracy: Int, bitmap: android.graphics.Bitmap): AnkiCard? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val index = _cards.value.indexOfFirst { it.id == cardId }
                if (index < 0) return@withLock null
                val fileName = "${UUID.randomUUID()}.png"
                FileOutputStream(File(mediaDir, fileName)).use { out ->
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)
                }
                val old = _cards.value[index]
                // O PNG antigo pode estar em uso pelo cartão da outra grafia.
                if (_cards.value.count { it.imageFileName == old.imageFileName } <= 1) {
                    deleteMedia(old.imageFileName)
                }
                val updatedCard = old.copy(imageFileName = fileName, accuracy = accuracy)
                val updated = _cards.value.toMutableList().apply { this[index] = updatedCard }
                persistLocked(updated)
                updatedCard
            }
        }

    /** Atualiza o comentário do cartão. Retorna o cartão atualizado. */
    suspend fun updateComment(cardId: String, comment: String): AnkiCard? =
        withContext(Dispatchers.IO) { mutex.withLock { updateCardLocked(cardId) { it.copy(comment = comment) } } }

    // ----- Foto (opcional) -----
    /** Anexa ou remove a foto (PNG). `null` remove e apaga o arquivo. Retorna o cartão atualizado. */
    suspend fun setPhoto(cardId: String, pngBytes: ByteArray?): AnkiCard? = withContext(Dispatchers.IO) {
        mutex.withLock {
            val index = _cards.value.indexOfFirst { it.id == cardId }
            if (index < 0) return@withLock null
            val old = _cards.value[index]
            // The old photo is deleted even when a new one is being attached, because the new file
            // always gets a new name.
            deleteMedia(old.photoFileName)
            val photoName = pngBytes?.let {
                val name = "photo-${UUID.randomUUID()}.png"
                File(mediaDir, name).writeBytes(it)
                name
            }
            val updatedCard = old.copy(photoFileName = photoName)
            val updated = _cards.value.toMutableList().apply { this[index] = updatedCard }
            persistLocked(updated)
            updatedCard
        }
    }

    // ----- Áudio da pronúncia (opcional) -----
    /**
     * Anexa ou remove o clipe de um cartão. `null` remove e apaga o arquivo. Retorna o cartão atualizado.
     *
     * A extensão vem de quem gravou (padrão m4a).
     */
    suspend fun setAudio(cardId: String, data: ByteArray?, extension: String = "m4a"): AnkiCard? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val index = _cards.value.indexOfFirst { it.id == cardId }
                if (index < 0) return@withLock null
                val old = _cards.value[index]
                // The old clip is deleted whatever its extension. The new name takes the given
                // extension, for example "audio-<uuid>.m4a".
                deleteMedia(old.audioFileName)
                val audioName = data?.let {
                    val name = "audio-${UUID.randomUUID()}.$extension"
                    File(mediaDir, name).writeBytes(it)
                    name
                }
                val updatedCard = old.copy(audioFileName = audioName)
                val updated = _cards.value.toMutableList().apply { this[index] = updatedCard }
                persistLocked(updated)
                updatedCard
            }
        }

    // ----- Exemplos do usuário -----
    /** Adiciona uma frase de exemplo do aluno. Sem frase não grava. */
    suspend fun addUserExample(cardId: String, phrase: String, pinyin: String, meaning: String): AnkiCard? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val p = phrase.trim()
                val py = pinyin.trim()
                val m = meaning.trim()
                // The pinyin and meaning may be empty after trimming, but the phrase may not.
                if (p.isEmpty()) return@withLock null
                updateCardLocked(cardId) {
                    it.copy(userExamples = it.userExamples + AnkiUserExample(phrase = p, pinyin = py, meaning = m))
                }
            }
        }

    /** Remove um exemplo do usuário pelo id. Retorna o cartão atualizado. */
    suspend fun removeUserExample(cardId: String, exampleId: String): AnkiCard? =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                updateCardLocked(cardId) { it.copy(userExamples = it.userExamples.filterNot { e -> e.id == exampleId }) }
            }
        }

    /** Aplica uma transformação a um cartão pelo id e persiste (usar dentro de `mutex.withLock`). */
    private fun updateCardLocked(cardId: String, transform: (AnkiCard) -> AnkiCard): AnkiCard? {
        val index = _cards.value.indexOfFirst { it.id == cardId }
        if (index < 0) return null
        val updatedCard = transform(_cards.value[index])
        val updated = _cards.value.toMutableList().apply { this[index] = updatedCard }
        // Persiste e publica a lista atualizada.
        cardsFile.writeText(json.encodeToString(updated))
        _cards.value = updated
        return updatedCard
    }

    /** Aplica uma avaliação SRS a um cartão e persiste a nova agenda. */
    suspend fun review(cardId: String, quality: Int) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // An unknown id leaves every card unchanged, yet the file is still rewritten.
                val updated = _cards.value.map { if (it.id == cardId) AnkiSrs.review(it, quality) else it }
                persistLocked(updated)
            }
        }
    }

    suspend fun delete(cardId: String) {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                val deleted = _cards.value.firstOrNull { it.id == cardId }
                if (deleted != null) {
                    // The count includes the deleted card, so more than 1 means another card still
                    // points to the same PNG.
                    val sharedDrawing = _cards.value.count { it.imageFileName == deleted.imageFileName } > 1
                    if (!sharedDrawing) {
                        deleteMedia(deleted.imageFileName)
                    }
                    // Photo and audio belong to one card only, so they are always removed along
                    // with it.
                    deleteMedia(deleted.photoFileName)
                    deleteMedia(deleted.audioFileName)
                }
                val updated = _cards.value.filterNot { it.id == cardId }
                persistLocked(updated)
            }
        }
    }

    /** Quantos cartões foram salvos hoje. */
    fun savedTodayCount(now: Long = System.currentTimeMillis()): Int {
        val startOfDay = startOfDay(now)
        return _cards.value.count { it.createdAtEpochMs in startOfDay..now }
    }

    fun fluencyProgress(weeklyNewTarget: Int, now: Long = System.currentTimeMillis()): FluencyProgress {
        // Distinct ideogram ids, so the traditional and simplified cards of one character count
        // once. For example, 3 cards where 2 share an id give 2.
        val learnedIds = _cards.value.map { it.ideogramID }.toSet()
        val weekStart = startOfWeek(now)
        // Cards are counted from local Monday 00:00 up to now. Cards with a later timestamp are
        // left out.
        val newThisWeek = _cards.value
            .filter { it.createdAtEpochMs in weekStart..now }
            .map { it.ideogramID }
            .toSet()
            .size
        return FluencyProgress(
            learnedCount = learnedIds.size,
            newThisWeek = newThisWeek,
            weeklyNewTarget = weeklyNewTarget,
            tier = FluencyGoals.tier(learnedIds.size),
            nextTierMin = FluencyGoals.nextTier(learnedIds.size)?.minCount
        )
    }

    /**
     * Local midnight in the device's default time zone and calendar.
     */
    private fun startOfDay(now: Long): Long {
        val c = java.util.Calendar.getInstance().apply { timeInMillis = now }
        c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0)
        c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }

    private fun startOfWeek(now: Long): Long {
        val c = java.util.Calendar.getInstance().apply { timeInMillis = now }
        // Monday is forced as the first day, so the result does not depend on the locale. For
        // example, a Sunday afternoon maps to the Monday six days earlier at 00:00.
        c.firstDayOfWeek = java.util.Calendar.MONDAY
        c.set(java.util.Calendar.DAY_OF_WEEK, c.firstDayOfWeek)
        c.set(java.util.Calendar.HOUR_OF_DAY, 0); c.set(java.util.Calendar.MINUTE, 0)
        c.set(java.util.Calendar.SECOND, 0); c.set(java.util.Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }
}
