/*
 * Immutable record of six bill and vehicle text fields, each with a default, so any can be left
 * out.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

internal data class PreviewBillInfo(
    val billType: String = "",
    val firstLicenceDate: String = "",
    val departureDate: String = "",
    val carSystem: String = "",
    val carType: String = "",
    val truckType: String = "",
)
