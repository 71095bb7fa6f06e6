package cn.valrorio.common.pages.common.carsystem

import cn.valrorio.common.services.CarModelGroup

/**
 * 筛选结果
 */
data class FilterResult(
    val groups: List<CarModelGroup>,
    val gearboxList: List<String>? = null,
    val driveList: List<String>? = null,
    val batteryList: List<String>? = null,
    val suspendList: List<String>? = null,
    val resetGearbox: Boolean = false,
    val resetDrive: Boolean = false,
    val resetBattery: Boolean = false,
    val resetSuspend: Boolean = false,
)
