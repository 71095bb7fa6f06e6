/*
 * Holds one sortable item and turns it into string-keyed maps. The route map carries the list
 * index, and the emit map leaves it out. Both maps give the id under "id" and "itemId", and the
 * name under "itemName" and "name".
 */
package cn.valrorio.book.pages.book.common.custom

data class CommonSortItem(
    val uid: String = "",
    val id: Long = 0,
    val itemName: String = "",
    val sort: Int = 0,
    val remarks: String = "",
    val index: Int = 0,
    val iconPath: String = ""
) {
    /**
     * Returns a new copy with only the index changed. The original item keeps its old index.
     */
    fun withIndex(nextIndex: Int): CommonSortItem {
        return copy(index = nextIndex)
    }

    // Uses the uid, or the id or name when the uid is blank.
    fun stableKey(): String {
        // A whitespace-only uid counts as blank. For example, a blank uid with id 7 gives "id:7",
        // and a blank uid with id 0 and name "Food" gives "name:Food".
        return uid.ifBlank { if (id > 0) "id:$id" else "name:$itemName" }
    }

    fun toRouteMap(): Map<String, Any> {
        return mapOf(
            "id" to id,
            "itemId" to id,
            "itemName" to itemName,
            "name" to itemName,
            "sort" to sort,
            "remarks" to remarks,
            "index" to index,
            "iconPath" to iconPath
        )
    }

    fun toEmitData(): Map<String, Any> {
        return mapOf(
            "id" to id,
            "itemId" to id,
            "itemName" to itemName,
            "name" to itemName,
            "sort" to sort,
            "remarks" to remarks,
            "iconPath" to iconPath
        )
    }
}
