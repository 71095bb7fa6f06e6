/*
 * Pairs a VIN with a time; both fields are required.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

internal data class VinHistoryRow(
    val vin: String,
    val time: Long
)
