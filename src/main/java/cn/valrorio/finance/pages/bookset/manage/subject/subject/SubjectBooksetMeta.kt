/*
 * Holds a subject rule (default 0) and encoder list (default 4, 2, 2, 2).
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

internal data class SubjectBooksetMeta(
    val rule: Int = 0,
    val encoder: List<Int> = listOf(4, 2, 2, 2)
)
