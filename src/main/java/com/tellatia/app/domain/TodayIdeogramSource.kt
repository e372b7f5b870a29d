/*
 * Enumerates the two sources, widget or island, for today's ideogram.
 */
package com.tellatia.app.domain

enum class TodayIdeogramSource {
    WIDGET,
    ISLAND,
}
