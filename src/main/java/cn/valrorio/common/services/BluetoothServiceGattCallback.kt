/*
 * Receives GATT events for one connect attempt, tagged with the generation it was created under,
 * and feeds them into the service. A connect marks activity, saves and publishes the device as
 * connected, completes the pending connect result with true, starts the monitor and begins service
 * discovery. A successful discovery hands the gatt to the characteristic pipeline. A disconnect
 * clears the device and completes any pending result with false. RSSI replies close the heartbeat
 * the monitor opened, and notifications or reads on either API form mark activity and forward
 * values.
 */
package cn.valrorio.common.services

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import cn.valrorio.common.utils.Uni

internal class BluetoothServiceGattCallback(
    private val generation: Long,
    private val bluetoothService: BluetoothService,
    private val item: BluetoothServiceItem
) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Events from a superseded attempt are ignored, so a late callback from an old gatt cannot
        // overwrite the current connection.
        if (generation != bluetoothService.connectGeneration) return

        if (newState == BluetoothProfile.STATE_CONNECTED) {
            bluetoothService.markGattActivity(generation)
            bluetoothService.persistLastConnectedDevice(item.deviceId, item.name)
            bluetoothService.updateSnapshot { oldData ->
                oldData.copy(
                    device = BluetoothServiceDevice(name = item.name, deviceId = item.deviceId),
                    connected = true,
                    lastError = ""
                )
            }

            Uni.hideLoading()
            bluetoothService.connectResult?.complete(true)
            bluetoothService.startConnectionStateMonitor(item, generation)

            // Discovery starts only after the connect result is completed, so the awaiting caller
            // resumes before services are known.
            gatt.discoverServices()
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            // Read before clearing: if the snapshot held this device, a live link dropped;
            // otherwise the attempt never connected. This picks between the disconnect and
            // connect-failed toasts.
            val wasCurrentDevice = bluetoothService._snapshot.value.device.deviceId == item.deviceId
            // Taken and nulled up front so the pending result is completed once, after the device
            // state is cleared.
            val pendingResult = bluetoothService.connectResult
            bluetoothService.connectResult = null

            bluetoothService.clearUnavailableDevice(item.deviceId, generation)

            Uni.hideLoading()
            pendingResult?.complete(false)
            if (wasCurrentDevice && bluetoothService.bluetoothAdapter?.isEnabled == true) {
                Uni.showToast("蓝牙设备已断开")
            } else if (!wasCurrentDevice && bluetoothService.bluetoothAdapter?.isEnabled == true) {
                Uni.showToast("连接失败")
            }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        bluetoothService.markGattActivity(generation)
        if (status != BluetoothGatt.GATT_SUCCESS) {
            return
        }

        bluetoothService.setupCharacteristicPipeline(gatt)
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) {
        if (generation != bluetoothService.connectGeneration) return
        // Replies from any gatt other than the current one are also ignored.
        if (bluetoothService.currentGatt != gatt) return

        // Any reply, success or not, ends the outstanding request so the monitor may issue the
        // next read.
        bluetoothService.heartbeatRequestPending = false
        if (status == BluetoothGatt.GATT_SUCCESS) {
            bluetoothService.heartbeatFailureCount = 0
            bluetoothService.markGattActivity(generation)
        } else {
            bluetoothService.heartbeatFailureCount += 1
        }
    }

    /**
     * Older callback form, which reads the value from the characteristic itself.
     */
    @Deprecated("Deprecated in Android framework")
    @Suppress("DEPRECATION")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic
    ) {
        bluetoothService.markGattActivity(generation)
        bluetoothService.onCharacteristicValue(characteristic, characteristic.value)
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray
    ) {
        bluetoothService.markGattActivity(generation)
        bluetoothService.onCharacteristicValue(characteristic, value)
    }

    @Deprecated("Deprecated in Android framework")
    @Suppress("DEPRECATION")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int
    ) {
        bluetoothService.markGattActivity(generation)
        // Failed reads still count as activity but deliver no value.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            bluetoothService.onCharacteristicValue(characteristic, characteristic.value)
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int
    ) {
        bluetoothService.markGattActivity(generation)
        if (status == BluetoothGatt.GATT_SUCCESS) {
            bluetoothService.onCharacteristicValue(characteristic, value)
        }
    }

}
