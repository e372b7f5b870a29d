package com.tellatia.app.domain

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Cartão de revisão com agendamento espaçado.
 */
@Serializable
data class AnkiCard(
    val id: String = UUID.randomUUID().toString(),
    val ideogramID: String,
    val traditional: String,
    val simplified: String,
    val pinyin: String,
    val meaningEN: String,
    val meaningPT: String,
    val meaningES: String? = null,
    /** "traditional" ou "simplified". */
    val script: String,
    val accuracy: Int,
    /** Nome do arquivo da imagem. */
    val imageFileName: String,
    val createdAtEpochMs: Long = System.currentTimeMillis(),
    /** Próxima data de revisão (epoch ms). Padrão = agora (vencido). */
    val dueAtEpochMs: Long = System.currentTimeMillis(),
    /** Intervalo em dias entre revisões. Padrão 0. */
    val intervalDays: Double = 0.0,
    /** Fator de facilidade. Padrão 2,5. */
    val ease: Double = 2.5,
    /** Contador de repetições. Padrão 0. */
    val repetitions: Int = 0,
    /** Última dificuldade selecionada, ou `null` se ainda não houver. */
    val lastDifficulty: AnkiDifficulty? = null,
    val comment: String = "",
    /**
     * Frase de exemplo própria do cartão. Quando não vazia, substitui o
     * [com.tellatia.app.domain.IdeogramExample] do catálogo; vazia = usar o catálogo.
     */
    val defaultExamplePhrase: String = "",
    val defaultExamplePinyin: String = "",
    val defaultExampleMeaningEN: String = "",
    val defaultExampleMeaningPT: String = "",
    val userExamples: List<AnkiUserExample> = emptyList(),
    /** Nome do arquivo da foto, ou `null` se não houver foto. */
    val photoFileName: String? = null,
    /** Nome do arquivo da gravação, ou `null` se não houver gravação. */
    val audioFileName: String? = null
) {
    /**
     * Any value of script other than "simplified" picks the traditional form, including an empty
     * or misspelled value.
     */
    val character: String get() = if (script == "simplified") simplified else traditional

    /** Verdadeiro quando as formas tradicional e simplificada diferem. */
    val hasDistinctScripts: Boolean get() = traditional != simplified

    fun meaning(language: AppLanguage): String = when (language) {
        AppLanguage.ENGLISH -> meaningEN
        AppLanguage.PORTUGUESE -> meaningPT
        // Spanish falls back to the English meaning when meaningES is null or blank, so a card
        // without a Spanish translation never shows an empty text.
        AppLanguage.SPANISH -> meaningES?.takeIf { it.isNotBlank() } ?: meaningEN
    }

    fun allMeanings(): List<Pair<AppLanguage, String>> = buildList {
        if (meaningEN.isNotBlank()) add(AppLanguage.ENGLISH to meaningEN)
        if (meaningPT.isNotBlank()) add(AppLanguage.PORTUGUESE to meaningPT)
        // The list holds only the languages with non-blank text, so it can be empty, and Spanish
        // appears only when meaningES holds text.
        meaningES?.takeIf { it.isNotBlank() }?.let { add(AppLanguage.SPANISH to it) }
    }

    /** Tradução da frase padrão do cartão no idioma pedido; o espanhol usa a tradução em inglês. */
    fun defaultExampleMeaning(language: AppLanguage): String = when (language) {
        // There is no Spanish field for the example translation, so Spanish reuses the English
        // one, which may be empty.
        AppLanguage.ENGLISH, AppLanguage.SPANISH -> defaultExampleMeaningEN
        AppLanguage.PORTUGUESE -> defaultExampleMeaningPT
    }

    /**
     * Frase de exemplo efetiva: a do cartão (`defaultExamplePhrase`) ou, se vazia, a do
     * [catalog]. Retorna `null` se não houver frase para este caractere.
     */
    fun resolvedDefaultExample(catalog: List<Ideogram>): IdeogramExample? {
        // A phrase that is only whitespace counts as empty, so the catalog example is used
        // instead.
        if (defaultExamplePhrase.isNotBlank()) {
            // The example meaning carries no Spanish text, unlike the card's own meaning.
            return IdeogramExample(
                phrase = defaultExamplePhrase,
                pinyin = defaultExamplePinyin,
                meanings = LocalizedText(defaultExampleMeaningEN, defaultExampleMeaningPT)
            )
        }
        // The catalog is searched only when the card has no phrase of its own; if no catalog entry
        // matches ideogramID, or the matching entry has no example, the result is null.
        return catalog.firstOrNull { it.id == ideogramID }?.example
    }

    /** Converte o cartão em um [Ideogram]. */
    fun asIdeogram(): Ideogram = Ideogram(
        id = ideogramID,
        simplified = simplified,
        traditional = traditional,
        pinyin = pinyin,
        meanings = LocalizedText(meaningEN, meaningPT, meaningES),
        example = IdeogramExample(
            phrase = defaultExamplePhrase,
            pinyin = defaultExamplePinyin,
            meanings = LocalizedText(defaultExampleMeaningEN, defaultExampleMeaningPT)
        )
    )
}
