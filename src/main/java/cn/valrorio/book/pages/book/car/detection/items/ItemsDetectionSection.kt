/*
 * Describes a detection section and its sub-items; toPayload copies every field into a map keyed
 * by property name.
 */
package cn.valrorio.book.pages.book.car.detection.items

data class ItemsDetectionSection(
    val id: Long = 0L,
    val name: String = "",
    val status: String = "",
    val imgList: List<String> = emptyList(),
    val remarks: String = "",
    val x: Double = -100.0,
    val y: Double = -100.0,
    val date: String = "",
    val items: List<ItemsDetectionSubItem> = emptyList()
) {
    /**
     * Sub-items are converted one by one through their own toPayload, in list order; an empty list
     * stays empty.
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
        "items" to items.map { it.toPayload() }
    )
}
