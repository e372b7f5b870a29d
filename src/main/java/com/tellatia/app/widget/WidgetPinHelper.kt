package com.tellatia.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context

/** Asks the launcher to pin the Tellatia widget, where the launcher supports it. */
object WidgetPinHelper {
    fun requestPin(context: Context): Boolean {
        val manager = AppWidgetManager.getInstance(context)
        if (!manager.isRequestPinAppWidgetSupported) return false
        manager.requestPinAppWidget(ComponentName(context, TellatiaGlanceWidgetReceiver::class.java), null, null)
        return true
    }
}
