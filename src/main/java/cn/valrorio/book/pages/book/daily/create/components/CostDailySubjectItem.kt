/*
 * Holds a subject's code and name, both defaulting to empty strings.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class CostDailySubjectItem(
    val code: String = "",
    val name: String = "",
)
