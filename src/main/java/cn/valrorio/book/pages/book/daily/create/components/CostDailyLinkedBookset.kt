/*
 * Holds a bookset id and its name, defaulting to zero and empty.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class CostDailyLinkedBookset(
    val bsId: Long = 0L,
    val booksetName: String = "",
)
