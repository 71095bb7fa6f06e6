/*
 * Holds item, bsId and jie/dai values with their names; every field defaults to empty or zero.
 */
package cn.valrorio.book.pages.book.car.cost

private data class CostSubjectBindItem(
    val item: String = "",
    val bsId: Long = 0L,
    val jie: String = "",
    val jieName: String = "",
    val dai: String = "",
    val daiName: String = "",
)
