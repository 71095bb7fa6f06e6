/*
 * Holds a user id and a name, and exposes them as a two-entry map.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report.report.report

internal data class ReportRouteTargetRef(
    val userId: Long = 0,
    val name: String = "",
) {
    fun toPayload(): Map<String, Any> = mapOf(
        "userId" to userId,
        "name" to name,
    )
}
