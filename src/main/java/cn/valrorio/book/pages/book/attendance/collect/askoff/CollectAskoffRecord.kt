/*
 * Holds one leave request: the asker, the day count, start and end date strings, an integer status
 * and the raw source map. Every field has a default.
 */
package cn.valrorio.book.pages.book.attendance.collect.askoff

/**
 * Defaults allow an empty placeholder record, with an empty asker and empty raw map.
 */
data class CollectAskoffRecord(
    val id: Long = 0,
    val asker: CollectAskoffUser = CollectAskoffUser(),
    val days: Double = 0.0,
    val startDate: String = "",
    val endDate: String = "",
    val status: Int = 0,
    val raw: Map<String, Any?> = emptyMap()
)
