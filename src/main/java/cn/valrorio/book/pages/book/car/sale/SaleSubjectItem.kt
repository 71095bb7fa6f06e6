/*
 * Pairs a subject code with its name, both defaulting to empty.
 */
package cn.valrorio.book.pages.book.car.sale

data class SaleSubjectItem(
    /** 科目编码。 */
    val code: String = "",
    /** 科目名称。 */
    val name: String = ""
)
