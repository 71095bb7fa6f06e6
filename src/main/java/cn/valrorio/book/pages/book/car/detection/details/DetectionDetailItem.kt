/*
 * Holds one detection item with defaults for every field, and toPayload turns it into a map keyed
 * by the property names.
 */
package cn.valrorio.book.pages.book.car.detection.details

/**
 * Thin detail item used by detection detail page.
 */
internal data class DetectionDetailItem(
    val id: Long = 0L,
    val name: String = "",
    val status: String = "",
    val qimian: List<Double> = emptyList(),
    val imgList: List<String> = emptyList(),
    val remarks: String = "",
    val x: Double = -100.0,
    val y: Double = -100.0,
    val videoUrl: String = "",
    val uid: Long = 0L,
    val date: String = ""
) {
    /**
     * Each of the eleven properties goes in under its own name, so a default item gives -100.0 for
     * x and y.
     */
    fun toPayload(): Map<String, Any?> = mapOf(
        "id" to id,
        "name" to name,
        "status" to status,
        "qimian" to qimian,
        "imgList" to imgList,
        "remarks" to remarks,
        "x" to x,
        "y" to y,
        "videoUrl" to videoUrl,
        "uid" to uid,
        "date" to date
    )
}
