/*
 * One entry in a section's list; raw carries an untyped map beside the typed fields.
 */
package cn.valrorio.book.pages.book.attendance.collect.my_collect

/**
 * Defaults give zero ids and empty strings.
 */
internal data class StatisticsListItem(
    val id: Long = 0L,
    val approval: Long = 0L,
    val date: String = "",
    val type: String = "",
    val content: String = "",
    val today: String = "",
    val raw: Map<String, Any?> = emptyMap()
)
