/*
 * Immutable holder for a bill item's sale amounts and sale type, kept as strings.
 */
package cn.valrorio.book.pages.book.car.create.components

/**
 * Every field has a default, so it can be built with no arguments.
 */
data class BillItemSaleTypeView(
    val money: String = "",
    val downPayment: String = "",
    val monthlyMoney: String = "",
    val type: String = "全款销售"
)
