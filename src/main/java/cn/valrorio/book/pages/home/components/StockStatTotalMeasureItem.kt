/*
 * Holds a stock statistic's value and label text, with optional start padding that defaults to
 * zero dp.
 */
package cn.valrorio.book.pages.home.components

internal data class StockStatTotalMeasureItem(
    val value: String,
    val label: String,
    val startPaddingDp: Float = 0f,
)
