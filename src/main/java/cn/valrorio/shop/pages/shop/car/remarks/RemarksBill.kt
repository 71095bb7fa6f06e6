/*
 * All fields default, so RemarksBill() yields zero ids and empty remarks.
 */
package cn.valrorio.shop.pages.shop.car.remarks

internal data class RemarksBill(
    val sbId: Long = 0,
    val storeId: Long = 0,
    val agencyRemarks: String = ""
)
