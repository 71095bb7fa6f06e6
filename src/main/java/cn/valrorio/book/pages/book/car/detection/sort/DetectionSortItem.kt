/*
 * Models one sortable row with a display name, a key for identifying it, and a map holding its id
 * and a new position.
 */
package cn.valrorio.book.pages.book.car.detection.sort

data class DetectionSortItem(
    val uid: String = "",
    val id: Long = 0L,
    val itemName: String = "",
    val name: String = "",
    val sort: Int = 0,
    val index: Int = 0,
    val iconPath: String = "",
) {
    val displayName: String
        get() = itemName.ifBlank { name }

    fun withIndex(nextIndex: Int): DetectionSortItem = copy(index = nextIndex)

    /**
     * Prefers uid, then a positive id; otherwise the key includes index, e.g. "row:2:Brakes", so
     * it changes when the row moves.
     */
    fun stableKey(): String = uid.ifBlank {
        if (id > 0L) {
            "id:$id"
        } else {
            "row:$index:${displayName.ifBlank { name }}"
        }
    }

    /**
     * Uses the index passed in, not the stored one.
     */
    fun toSortPayload(nextIndex: Int): Map<String, Any?> = mapOf(
        "id" to id,
        "index" to nextIndex,
    )
}
