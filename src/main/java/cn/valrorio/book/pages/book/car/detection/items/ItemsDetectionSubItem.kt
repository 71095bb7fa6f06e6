/*
 * Holds one detection sub-item's values and turns them into a map keyed by property name.
 */
package cn.valrorio.book.pages.book.car.detection.items

data class ItemsDetectionSubItem(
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
     * Map keys repeat the property names exactly, and no value is ever null because every property
     * type is non-null.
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
