/*
 * Serializable text in English and Portuguese, with optional Spanish, chosen by app language.
 */
package com.tellatia.app.domain

import kotlinx.serialization.Serializable

@Serializable
data class LocalizedText(
    val en: String,
    val pt: String,
    val es: String? = null,
) {
    fun text(language: AppLanguage): String {
        return when (language) {
            AppLanguage.ENGLISH -> en
            AppLanguage.PORTUGUESE -> pt
            // Missing or blank Spanish falls back to the English text.
            AppLanguage.SPANISH -> es?.takeIf { it.isNotBlank() } ?: en
        }
    }
}
