/*
 * Value record of an item, a type, and jie and dai values with names; every field has a default.
 */
package cn.valrorio.finance.pages.bookset.subjects.bind

data class SubjectBindItem(
    val item: String = "",
    val type: Int = 0,
    val jie: String = "",
    val jieName: String = "",
    val dai: String = "",
    val daiName: String = ""
)
