package cn.valrorio.common.components

/** 今天 Y/M/D。 */
internal data class TodayInfo(val year: Int, val month: Int, val day: Int)
