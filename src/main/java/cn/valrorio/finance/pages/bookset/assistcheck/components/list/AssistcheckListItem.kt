/*
 * Represents one row of the list together with its original raw map, from which a navigation
 * argument map is built.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

internal data class AssistcheckListItem(
    val id: Long = 0L,
    val num: String = "",
    val name: String = "",
    val pinpai: String = "",
    val raw: Map<String, Any?> = emptyMap()
) {
    fun toRouteMap(): Map<String, Any?> {
        // Starting from a copy of raw, the typed fields overwrite any raw keys with the same
        // names. For example, raw id 5 with field id 7 gives 7.
        return raw.toMutableMap().apply {
            put("id", id)
            put("num", num)
            put("name", name)
            put("pinpai", pinpai)
        }
    }
}
