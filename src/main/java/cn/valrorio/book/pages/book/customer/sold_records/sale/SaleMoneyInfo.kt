package cn.valrorio.book.pages.book.customer.sold_records.sale

/**
 * Total amount of a sale: name is the text shown, value the plain number text ("" when none).
 */
internal data class SaleMoneyInfo(
    val name: String = "",
    val value: String = ""
)
