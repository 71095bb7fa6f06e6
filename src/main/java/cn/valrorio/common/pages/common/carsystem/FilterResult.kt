package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarModelGroup

/**
 * 筛选结果
 */
data class FilterResult(
    val groups: List<CarModelGroup>,
    val gearboxOptions: List<String>? = null,
    val driveOptions: List<String>? = null,
    val batteryOptions: List<String>? = null,
    val suspendOptions: List<String>? = null,
    val updateGearbox: Boolean = false,
    val updateDrive: Boolean = false,
    val updateBattery: Boolean = false,
    val updateSuspend: Boolean = false,
)
