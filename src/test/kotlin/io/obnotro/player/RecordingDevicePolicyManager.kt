package io.obnotro.player

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDevicePolicyManager

/** Robolectric's DevicePolicyManager shadow, also recording the kiosk calls that it leaves out. */
@Implements(DevicePolicyManager::class)
class RecordingDevicePolicyManager : ShadowDevicePolicyManager() {
    var keyguardDisabled = false
    var statusBarDisabled = false
    val reboots = mutableListOf<ComponentName>()

    @Implementation
    protected fun setKeyguardDisabled(admin: ComponentName, disabled: Boolean): Boolean {
        keyguardDisabled = disabled
        return true
    }

    @Implementation
    protected fun setStatusBarDisabled(admin: ComponentName, disabled: Boolean): Boolean {
        statusBarDisabled = disabled
        return true
    }

    @Implementation
    protected fun reboot(admin: ComponentName) {
        reboots += admin
    }
}
