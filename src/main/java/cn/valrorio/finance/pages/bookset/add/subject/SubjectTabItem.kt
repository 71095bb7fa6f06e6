/*
 * Immutable pair of an Int type and a name; data class equality compares both fields.
 */
package cn.valrorio.finance.pages.bookset.add.subject

data class SubjectTabItem(
    val type: Int,
    val name: String
)
