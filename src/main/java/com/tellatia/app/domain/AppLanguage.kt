/*
 * Supported UI languages, each with a short language code and its own native name.
 */
package com.tellatia.app.domain

enum class AppLanguage(val code: String) {
    ENGLISH("en"),
    PORTUGUESE("pt"),
    SPANISH("es");

    val displayName: String
        get() = when (this) {
            ENGLISH -> "English"
            PORTUGUESE -> "Português"
            SPANISH -> "Español"
        }

    companion object {
        /**
         * A null or unmatched code, such as a region-qualified "pt-BR", falls back to ENGLISH.
         */
        fun fromCode(code: String?): AppLanguage =
            entries.firstOrNull { it.code == code } ?: ENGLISH
    }
}
