/*
 * Serializable user example phrase. If no id is given, it gets a fresh random UUID string.
 */
package com.tellatia.app.domain

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class AnkiUserExample(
    val id: String = UUID.randomUUID().toString(),
    val phrase: String,
    val pinyin: String,
    val meaning: String
)
