/*
 * Holds a tab's displayed name and its Int type; equality compares both.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

internal data class SubjectTabItem(
    val name: String,
    val type: Int,
)
