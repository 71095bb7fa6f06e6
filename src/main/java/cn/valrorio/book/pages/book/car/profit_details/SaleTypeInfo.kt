/*
 * Sale terms kept as strings; type defaults to full-payment sale and the amounts default blank.
 */
package cn.valrorio.book.pages.book.car.profit_details

data class SaleTypeInfo(
    val type: String = "全款销售",
    val money: String = "",
    val downPayment: String = "",
    val monthlyMoney: String = "",
)
