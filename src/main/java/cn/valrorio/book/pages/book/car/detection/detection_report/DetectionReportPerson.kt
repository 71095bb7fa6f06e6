/*
 * Holds a user id, name and portrait with zero or empty defaults, and exports them as a map.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

data class DetectionReportPerson(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
) {
    fun toPayload(): Map<String, Any?> = mapOf("userId" to userId, "name" to name, "portrait" to portrait)
}
