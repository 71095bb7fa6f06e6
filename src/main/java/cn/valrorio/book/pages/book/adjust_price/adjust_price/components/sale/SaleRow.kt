/*
 * Holds one sale row: a name string and a SaleAmountName, both defaulted so an empty row needs no
 * arguments.
 */
package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.sale

data class SaleRow(
    val name: String = "",
    val allMoney: SaleAmountName = SaleAmountName(),
)
