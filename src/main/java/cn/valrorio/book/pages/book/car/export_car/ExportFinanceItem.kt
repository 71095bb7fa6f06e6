/*
 * Holds one exported finance entry as plain values, with every field defaulting to empty text or
 * zero.
 */
package cn.valrorio.book.pages.book.car.export_car

data class ExportFinanceItem(
    val name: String = "",
    val refund: Int = 0,
    val money: Double = 0.0,
    val payer: String = "",
    val payee: String = "",
    val unmoney: Double = 0.0,
    val date: String = "",
    val remarks: String = "",
    val type: String = ""
)
