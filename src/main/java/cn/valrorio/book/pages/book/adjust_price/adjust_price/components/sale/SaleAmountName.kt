package cn.valrorio.book.pages.book.adjust_price.adjust_price.components.sale

// The sale amount of a row: value as entered, name as shown.
data class SaleAmountName(
    val name: String = "",
    val value: String = "",
)
