/*
 * Describes a report section by id, name, status and sub-items, and converts it to a nested map.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

internal data class ReportSection(
    val id: Long = 0,
    val name: String = "",
    val status: String = "",
    val items: List<ReportSubItem> = emptyList(),
) {
    /**
     * Each item becomes its own payload map, so an empty item list gives an empty list.
     */
    fun toPayload(): Map<String, Any> = mapOf(
        "id" to id,
        "name" to name,
        "status" to status,
        "items" to items.map { it.toPayload() }
    )
}
