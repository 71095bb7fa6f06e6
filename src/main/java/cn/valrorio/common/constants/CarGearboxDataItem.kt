package cn.valrorio.common.constants

/**
 * A displacement option: the label shown and its code.
 */
data class CarGearboxDataItem(val label: String, val value: String)
