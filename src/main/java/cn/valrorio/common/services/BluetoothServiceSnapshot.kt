/*
 * Immutable view of Bluetooth state: found devices, the current device, connection and scan flags,
 * last error, and the latest reading with its source device.
 */
package cn.valrorio.common.services

data class BluetoothServiceSnapshot(
    val devices: List<BluetoothServiceItem> = emptyList(),
    val device: BluetoothServiceDevice = BluetoothServiceDevice(),
    val connected: Boolean = false,
    val lastError: String = "",
    val scanning: Boolean = false,
    val openState: Boolean = false,
    val connectingDeviceId: String = "",
    val latestValue: Double? = null,
    val latestValueDeviceId: String = "",
    val latestValueName: String = ""
)
