/*
 * Holds the compare result split into differing and consistent module lists.
 */
package cn.valrorio.book.pages.book.car.detection.compare.compare

data class CompareResultState(
    val differentItems: List<CompareResultItem> = emptyList(),
    val consistentItems: List<CompareResultItem> = emptyList()
)
