package cn.valrorio.book.pages.book.customer.sold_records.cost

/**
 * Total amount of a cost: name is the text shown, value the plain number text ("" when none).
 */
data class CostMoneyInfo(
    val name: String = "",
    val value: String = ""
)
