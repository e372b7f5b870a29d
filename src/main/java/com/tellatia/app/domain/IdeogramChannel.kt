package com.tellatia.app.domain

/** Which surface this rotation render targets; each carries its own stream salt. */
enum class IdeogramChannel(val streamSalt: Int) {
    /**
     * Each channel's salt must stay distinct so the two surfaces draw separate rotation streams.
     */
    WIDGET(0),
    ISLAND(40991)
}
