/*
 * Pairs a code with a name; both default to empty strings.
 */
package cn.valrorio.book.pages.book.car.cost

data class CostSubjectItem(
    val code: String = "",
    val name: String = "",
)
