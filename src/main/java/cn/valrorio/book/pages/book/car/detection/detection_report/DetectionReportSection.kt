/*
 * Describes one report section with its status, images, remarks, coordinates and item rows, and
 * exports it as a map.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

data class DetectionReportSection(
    val id: Long = 0L,
    val name: String = "",
    val status: String = "",
    val imgList: List<String> = emptyList(),
    val remarks: String = "",
    val x: Double = -100.0,
    val y: Double = -100.0,
    val date: String = "",
    val items: List<DetectionReportItemData> = emptyList(),
) {
    /**
     * Each item is converted with its own toPayload, so the items key holds those results rather
     * than the item objects.
     */
    fun toPayload(): Map<String, Any?> = mapOf(
        "id" to id,
        "name" to name,
        "status" to status,
        "imgList" to imgList,
        "remarks" to remarks,
        "x" to x,
        "y" to y,
        "date" to date,
        "items" to items.map { it.toPayload() },
    )
}
