/*
 * Arms a repeating wake-up alarm whose broadcast reaches Receiver, which asks KioskController to
 * reboot.
 */
package io.obnotro.player

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.time.ZonedDateTime

/** Daily kiosk reboot at 04:00 local time. */
object RebootScheduler {

    private const val REBOOT_HOUR = 4

    /** Sets the daily alarm; arming again replaces it, as the PendingIntent is the same. */
    fun arm(context: Context) {
        val now = ZonedDateTime.now()
        var next = now.toLocalDate().atTime(REBOOT_HOUR, 0).atZone(now.zone)
        // At 03:59 the first reboot is 04:00 today; at 04:00 exactly or later it moves to
        // tomorrow.
        if (!next.isAfter(now)) next = next.plusDays(1)
        val pi = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, Receiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC_WAKEUP fires even while the device sleeps, and repeating alarms may be delivered
        // inexactly on newer Android versions.
        am.setRepeating(AlarmManager.RTC_WAKEUP, next.toInstant().toEpochMilli(), AlarmManager.INTERVAL_DAY, pi)
    }

    class Receiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            KioskController.reboot(context, "scheduled")
        }
    }
}
