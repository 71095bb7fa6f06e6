package cn.valrorio.common.services

/**
 * Kotlin 模块中的 BluetoothService 单例入口。
 */
val bluetoothService: BluetoothService = BluetoothService.getInstance()
