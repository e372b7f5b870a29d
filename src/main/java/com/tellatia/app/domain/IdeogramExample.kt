/*
 * Holds one serializable example phrase, its pinyin and its localized meanings.
 */
package com.tellatia.app.domain

import kotlinx.serialization.Serializable

@Serializable
data class IdeogramExample(
    val phrase: String,
    val pinyin: String,
    val meanings: LocalizedText,
)
