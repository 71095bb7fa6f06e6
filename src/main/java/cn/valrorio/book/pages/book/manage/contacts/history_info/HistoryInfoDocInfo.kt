/*
 * Pairs an id and realname with an optional raw map. toRouteMap prefers a non-empty raw map, while
 * toBriefRouteMap always builds the two-key map from the fields.
 */
package cn.valrorio.book.pages.book.manage.contacts.history_info

data class HistoryInfoDocInfo(
    val id: Long = 0L,
    val realname: String = "",
    val raw: Map<String, Any> = emptyMap()
) {
    fun toRouteMap(): Map<String, Any> {
        if (raw.isNotEmpty()) {
            return raw
        }
        return mapOf(
            "id" to id,
            "realname" to realname
        )
    }

    fun toBriefRouteMap(): Map<String, Any> {
        return mapOf(
            "id" to id,
            "realname" to realname
        )
    }
}
