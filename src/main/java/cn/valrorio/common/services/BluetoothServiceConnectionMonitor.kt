/*
 * Polls a connected device every 500 ms for as long as its connect generation is still current. It
 * stops early if the snapshot moves to another device. Each pass asks the system manager for the
 * GATT state and drives an RSSI-read heartbeat, whose replies the GATT callback records. Any of
 * three failure checks clears the device, drops the monitor job reference, hides loading and shows
 * a disconnect toast if the adapter is on.
 */
package cn.valrorio.common.services

import android.bluetooth.BluetoothProfile
import android.os.SystemClock
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.delay

internal suspend fun BluetoothService.monitorConnectionState(item: BluetoothServiceItem, generation: Long) {
    var disconnectedChecks = 0
    delay(0L)
    delay(500L)
    // Exits as soon as a newer connect changes connectGeneration.
    while (generation == connectGeneration) {
        if (_snapshot.value.device.deviceId != item.deviceId) {
            return
        }

        val device = try {
            bluetoothAdapter?.getRemoteDevice(item.deviceId)
        } catch (e: Exception) {
            null
        }

        val connectionState = try {
            device?.let {
                bluetoothManager?.getConnectionState(it, BluetoothProfile.GATT)
            } ?: BluetoothProfile.STATE_DISCONNECTED
        } catch (e: Exception) {
            BluetoothProfile.STATE_DISCONNECTED
        }

        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            disconnectedChecks = 0
        } else {
            disconnectedChecks++
            if (disconnectedChecks >= 2) {
                connectionStateMonitorJob = null
                clearUnavailableDevice(item.deviceId, generation)
                Uni.hideLoading()
                if (bluetoothAdapter?.isEnabled == true) {
                    Uni.showToast("蓝牙设备已断开")
                }
                return
            }
        }

        val now = SystemClock.elapsedRealtime()
        if (heartbeatRequestPending) {
            // A read that has been outstanding for 2 s counts as lost only if no other GATT
            // traffic arrived in that window; otherwise its timer restarts.
            if (now - heartbeatRequestTime >= 2000L) {
                if (now - lastGattActivityTime >= 2000L) {
                    connectionStateMonitorJob = null
                    clearUnavailableDevice(item.deviceId, generation)
                    Uni.hideLoading()
                    if (bluetoothAdapter?.isEnabled == true) {
                        Uni.showToast("蓝牙设备已断开")
                    }
                    return
                }
                heartbeatRequestTime = now
            }
        } else {
            // Three failed RSSI reads in a row end the connection; they are counted here when a
            // read cannot start, or by the callback on an error status.
            if (heartbeatFailureCount >= 3) {
                connectionStateMonitorJob = null
                clearUnavailableDevice(item.deviceId, generation)
                Uni.hideLoading()
                if (bluetoothAdapter?.isEnabled == true) {
                    Uni.showToast("蓝牙设备已断开")
                }
                return
            } else if (try { currentGatt?.readRemoteRssi() == true } catch (e: Exception) { false }) {
                heartbeatRequestPending = true
                heartbeatRequestTime = now
            } else {
                heartbeatFailureCount++
            }
        }

        delay(500L)
    }
}
