/*
 * Describes one measure option: its value, display label and start padding in dp, zero by default.
 */
package cn.valrorio.book.pages.book.statistics.profits.bills

private data class SoldStatMeasureItem(
    val value: String,
    val label: String,
    val startPaddingDp: Float = 0f
)
