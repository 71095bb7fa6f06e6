/*
 * Device snapshot; the GATT callback sets only name and deviceId.
 */
package cn.valrorio.common.services

data class BluetoothServiceDevice(
    val name: String = "",
    val deviceId: String = "",
    val serviceId: String = "",
    val characteristicId: String = ""
)
