/*
 * Robolectric tests of device-owner kiosk mode, the daily reboot, the APK self-update and the boot
 * receiver. A recording DevicePolicyManager shadow notes the keyguard, status-bar and reboot
 * calls. Each test gets a local HTTP server that serves fixed bytes as /player.apk, and after
 * every test the server is stopped and the admin gesture dialog reset. Update tests hand target
 * JSON to the bridge, wait for the background apply thread by name, then check the cached
 * download, the installer sessions and the "ota" events.
 */
package io.obnotro.player

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Instant
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingDevicePolicyManager::class])
class KioskUpdateTest {

    private val app = RuntimeEnvironment.getApplication()
    private val admin = ComponentName(app, AdminReceiver::class.java)
    private val dpm = app.getSystemService(DevicePolicyManager::class.java)!!
    private val policy = Shadow.extract<RecordingDevicePolicyManager>(dpm)
    /**
     * These are the served bytes, and target() hashes them by default, so a download matches
     * unless a test passes another hash.
     */
    private val apk = "not really an apk".toByteArray()
    /**
     * Created anew for each test, as JUnit builds a new instance per test method, and stopped in
     * stop().
     */
    private val server = serve(mapOf("/player.apk" to (200 to apk)))

    @After fun stop() {
        server.stop(0)
        AdminGestureDialog.resetForTest()
    }

    @Test fun engageAsDeviceOwnerLocksTheKioskAndArmsTheDailyReboot() {
        // Device owner is set before the activity starts, so its start-up already sees it.
        policy.setDeviceOwner(admin)
        // The stock launcher is the default HOME until the kiosk takes the role.
        val stockHome = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.launcher"; name = "Home" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), stockHome)
        val activity = startMain().get()
        assertArrayEquals(arrayOf(app.packageName), dpm.getLockTaskPackages(admin))
        assertTrue(shadowOf(activity).isLockTask)
        assertTrue(policy.keyguardDisabled && policy.statusBarDisabled)
        val filters = mutableListOf<IntentFilter>()
        val homes = mutableListOf<ComponentName>()
        // Exactly one persistent preferred HOME activity must exist, and it must be MainActivity,
        // so the kiosk replaces the stock launcher added above.
        shadowOf(app.packageManager).getPersistentPreferredActivities(filters, homes, app.packageName)
        assertTrue(filters.single().hasCategory(Intent.CATEGORY_HOME))
        assertEquals(MainActivity::class.java.name, homes.single().className)

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        // The first trigger must fall at 04:00 in the default zone, whatever the current time.
        assertEquals(4, Instant.ofEpochMilli(alarm.triggerAtTime).atZone(ZoneId.systemDefault()).hour)
        // Sending the alarm's PendingIntent reaches RebootScheduler.Receiver, which must produce
        // one reboot call for this admin.
        alarm.operation!!.send()
        idleMain()
        assertEquals(listOf(admin), policy.reboots)

        // konami(activity) brings up a dialog, and its negative button must end lock task.
        konami(activity)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idleMain()
        assertFalse(shadowOf(activity).isLockTask)
    }

    @Test fun withoutDeviceOwnerNothingIsLockedAndRebootIsRefused() {
        val activity = startMain().get()
        assertFalse(shadowOf(activity).isLockTask)
        assertTrue(shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        // Without device-owner rights the request returns false and logs one "reboot_skipped"
        // event whose message is the trigger.
        assertFalse(activity.bridge.requestReboot())
        assertEquals("remote-command", activity.bridge.events("reboot_skipped").single().getString("message"))
        assertTrue(policy.reboots.isEmpty())
    }

    /**
     * Builds target JSON text; 20517 is one above the 20516 that DiagnosticsTest reads as
     * installed, and sha defaults to the served bytes' hash.
     */
    private fun target(versionCode: Int, sha: String = sha256(apk)) =
        """{"version_code":$versionCode,"version_name":"next","apk_url":"${server.url("/player.apk")}","sha256":"$sha"}"""

    /** Hands the target to the bridge as the page does and waits for the update thread. */
    private fun NativeBridge.applyTarget(mode: String, json: String) {
        setApkUpdateMode(mode)
        setApkTarget(json)
        // Waits up to 30 seconds for each live thread named apk-target-apply; a thread that has
        // already finished is not found, so nothing waits for it.
        Thread.getAllStackTraces().keys.filter { it.name == "apk-target-apply" }.forEach { it.join(30_000) }
        idleMain()
    }

    private val downloaded = File(app.cacheDir, "ota/obnotro-20517.apk")

    @Test fun verifiedApkIsCommittedToThePackageInstaller() {
        val bridge = startMain().get().bridge
        bridge.applyTarget("immediate", target(20517))
        assertArrayEquals(apk, downloaded.readBytes())
        val session = app.packageManager.packageInstaller.allSessions.single().sessionId
        // The system answers a committed session through the PendingIntent that ApkInstaller gave it.
        val committed = PendingIntent.getBroadcast(
            app, session, Intent(app, InstallResultReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
        )!!
        // Both statuses go through the same PendingIntent, and each must add an install_result
        // event carrying that status.
        for (status in listOf(PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE)) {
            committed.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status))
            idleMain()
            val result = bridge.events("ota").last()
            assertEquals("install_result", result.getString("message"))
            assertEquals(status, result.getJSONObject("detail").getInt("status"))
        }
    }

    @Test fun mismatchedOrIneligibleTargetsInstallNothing() {
        val bridge = startMain().get().bridge
        // A hash other than the served bytes' must leave no file and exactly one sha_mismatch
        // event.
        bridge.applyTarget("immediate", target(20517, sha = "0".repeat(64)))
        assertFalse(downloaded.exists())
        assertEquals("sha_mismatch", bridge.events("ota").single().getString("message"))

        // Neither mode "Night" nor a version equal to the installed 20516 may download anything,
        // and no installer session may be opened.
        bridge.applyTarget("Night", target(20517))
        assertFalse(downloaded.exists())
        bridge.applyTarget("immediate", target(20516))
        assertFalse(File(app.cacheDir, "ota/obnotro-20516.apk").exists())
        assertTrue(app.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun bootReceiverStartsTheLauncherActivityOnBootOnly() {
        // Both the standard boot action and QUICKBOOT_POWERON must start MainActivity.
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            idleMain()
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
        // Any other action, here screen-on, must start nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
