/*
 * Bundles a section's name, status, image list, remarks, x and y coordinates, date and item list,
 * and converts it into a string-keyed map.
 */
package cn.valrorio.book.pages.book.car.detection.detection

data class DetectionSection(
    val id: Long = 0L,
    val name: String = "",
    val status: String = "",
    val imgList: List<String> = emptyList(),
    val remarks: String = "",
    val x: Double = -100.0,
    val y: Double = -100.0,
    val date: String = "",
    val items: List<DetectionItem> = emptyList(),
) {
    /**
     * Each key matches its property name, and items are converted one by one through
     * DetectionItem.toPayload, keeping their order.
     */
    fun toPayload(): Map<String, Any> = mapOf(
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
