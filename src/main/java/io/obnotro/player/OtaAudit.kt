package io.obnotro.player

import android.content.Context

/** Audit trail of the APK self-update, kept in [OfflineErrorLog] under category "ota". */
object OtaAudit {
    fun event(context: Context, event: String, detail: Map<String, Any?>, always: Boolean) {
        val log = OfflineErrorLog(context, Connectivity(context))
        if (always) log.logAlways("ota", event, detail) else log.logIfOffline("ota", event, detail)
    }
}
