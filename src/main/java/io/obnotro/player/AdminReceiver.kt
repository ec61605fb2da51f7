/*
 * Device-admin receiver that keeps all base class callback behaviour.
 */
package io.obnotro.player

import android.app.admin.DeviceAdminReceiver

class AdminReceiver : DeviceAdminReceiver()
