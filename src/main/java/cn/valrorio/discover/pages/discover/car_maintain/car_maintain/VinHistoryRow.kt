/*
 * Pairs a VIN string with a Long time value.
 */
package cn.valrorio.discover.pages.discover.car_maintain.car_maintain

internal data class VinHistoryRow(
    val vin: String,
    val time: Long
)
