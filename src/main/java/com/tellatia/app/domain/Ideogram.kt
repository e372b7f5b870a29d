package com.tellatia.app.domain

import kotlinx.serialization.Serializable

/**
 * 书法汉字练习 -- 一个 hanzi 教学单元：简繁字形、拼音、
 * 多语言释义与例句。
 */
@Serializable
data class Ideogram(
    val id: String,
    val simplified: String,          // "人"
    val traditional: String,          // "人"
    val pinyin: String,               // "rén"
    val meanings: LocalizedText,
    val example: IdeogramExample,
) {
    /** Convenience -- does the simplified glyph differ from the traditional? */
    val hasDistinctScripts: Boolean get() = traditional != simplified
}
