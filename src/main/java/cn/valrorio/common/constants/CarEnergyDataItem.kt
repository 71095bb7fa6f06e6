package cn.valrorio.common.constants

/**
 * An energy type option: the label shown and its code.
 */
data class CarEnergyDataItem(val label: String, val value: String)
