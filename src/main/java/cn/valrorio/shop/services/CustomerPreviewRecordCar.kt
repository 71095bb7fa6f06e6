/*
 * Holds the firstImg and carSystem strings for CustomerPreviewRecord.car; both default to empty
 * strings.
 */
package cn.valrorio.shop.services

data class CustomerPreviewRecordCar(
    val firstImg: String = "",
    val carSystem: String = ""
)
