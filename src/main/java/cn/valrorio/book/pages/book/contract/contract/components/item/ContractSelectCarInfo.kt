/*
 * Holds three car text fields, each defaulting to an empty string.
 */
package cn.valrorio.book.pages.book.contract.contract.components.item

data class ContractSelectCarInfo(
    val carSystem: String = "",
    val firstLicenceDate: String = "",
    val firstImg: String = "",
)
