package cn.valrorio.common.constants

/**
 * A motor (intake) option: the label shown (L/T) and its code.
 */
data class CarMotorDataItem(val label: String, val value: String)
