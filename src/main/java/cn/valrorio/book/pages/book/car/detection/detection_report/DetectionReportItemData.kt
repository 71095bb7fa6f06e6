/*
 * Describes one detection report item and turns all its fields into a string-keyed map.
 */
package cn.valrorio.book.pages.book.car.detection.detection_report

/**
 * Every field has a default, so an item can be built with no arguments; x and y start at -100.0,
 * not zero.
 */
data class DetectionReportItemData(
    val id: Long = 0L,
    val name: String = "",
    val status: String = "",
    val qimian: List<Double> = emptyList(),
    val imgList: List<String> = emptyList(),
    val remarks: String = "",
    val videoUrl: String = "",
    val uid: Long = 0L,
    val date: String = "",
    val x: Double = -100.0,
    val y: Double = -100.0
) {
    /**
     * Each of the eleven properties goes in under a key equal to its own name, and the lists go in
     * as they are, not flattened.
     */
    fun toPayload(): Map<String, Any> {
        return mapOf(
            "id" to id,
            "name" to name,
            "status" to status,
            "qimian" to qimian,
            "imgList" to imgList,
            "remarks" to remarks,
            "videoUrl" to videoUrl,
            "uid" to uid,
            "date" to date,
            "x" to x,
            "y" to y
        )
    }
}
