/*
 * Refresh intervals stored as whole seconds and mapped back from a saved value.
 */
package com.tellatia.app.domain

enum class RefreshInterval(val seconds: Int) {
    ONE_MINUTE(60),
    TWO_MINUTES(120),
    FIVE_MINUTES(300),
    TEN_MINUTES(600),
    FIFTEEN_MINUTES(900),
    THIRTY_MINUTES(1_800),
    ONE_HOUR(3_600),
    THREE_HOURS(10_800),
    SIX_HOURS(21_600),
    TWELVE_HOURS(43_200),
    ONE_DAY(86_400),
    ;

    companion object {
        fun fromSeconds(seconds: Int): RefreshInterval {
            // Any unmatched value, such as 45, gives ONE_DAY.
            return entries.firstOrNull { it.seconds == seconds } ?: ONE_DAY
        }
    }
}
