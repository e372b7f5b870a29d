package com.tellatia.app.util

import android.util.Log

/** Debug logging that is written only while [enabled], which follows the developer override. */
object DevLog {
    @Volatile
    var enabled: Boolean = false

    fun i(tag: String, message: String) {
        if (enabled) Log.i(tag, message)
    }

    fun d(tag: String, message: String) {
        if (enabled) Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        if (enabled) Log.w(tag, message)
    }
}
