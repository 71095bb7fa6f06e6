/*
 * Describes one item with readings, image and video references, remarks, an owner id, a date and a
 * position, and exports it as a map. Every field has a default, so an instance can be built with
 * no arguments; x and y each start at -100.0.
 */
package cn.valrorio.book.pages.book.car.detection.detection

data class DetectionItem(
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
     * All eleven properties appear under their own names, and the two lists go into the map as the
     * same references rather than copies.
     */
    fun toPayload(): Map<String, Any> = mapOf(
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
