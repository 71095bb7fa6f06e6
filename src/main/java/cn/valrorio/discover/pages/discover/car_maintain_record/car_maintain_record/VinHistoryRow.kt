/*
 * One VIN history entry: a VIN and a Long time.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

/**
 * Two rows are equal only when both vin and time match.
 */
internal data class VinHistoryRow(
    val vin: String,
    val time: Long,
)
