/*
 * Describes one tab by its display name and an integer type.
 */
package cn.valrorio.finance.pages.bookset.stat.subjects

data class SubjectTabItem(
    val name: String,
    val type: Int
)
