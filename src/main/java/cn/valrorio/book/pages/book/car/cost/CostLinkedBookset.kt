/*
 * Pairs a linked bookset's id and name, defaulting to zero and empty.
 */
package cn.valrorio.book.pages.book.car.cost

data class CostLinkedBookset(
    val bsId: Long = 0, val name: String = "",
)
