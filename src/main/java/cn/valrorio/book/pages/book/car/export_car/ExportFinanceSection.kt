/*
 * Groups finance entries under one money amount, which defaults to zero with an empty list.
 */
package cn.valrorio.book.pages.book.car.export_car

data class ExportFinanceSection(
    val money: Double = 0.0,
    val items: List<ExportFinanceItem> = emptyList()
)
