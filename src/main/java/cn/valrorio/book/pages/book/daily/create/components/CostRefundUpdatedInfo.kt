/*
 * Holds a cost-refund's name and date strings, both empty by default.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class CostRefundUpdatedInfo(
    val name: String = "",
    val date: String = ""
)
