/*
 * Holds one discovered Bluetooth device: its id, name and signal strength.
 */
package cn.valrorio.common.services

data class BluetoothServiceItem(
    val deviceId: String = "",
    val name: String = "",
    val rssi: Int = -127
)
