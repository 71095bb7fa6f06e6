/*
 * Represents one type tab with its props and original raw map, from which a navigation argument
 * map is built.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.list

internal data class AssistcheckTypeItem(
    val id: Long = 0L,
    val type: String = "",
    val props: List<Any?> = emptyList(),
    val raw: Map<String, Any?> = emptyMap()
) {
    fun toRouteMap(): Map<String, Any?> {
        // The typed fields override the raw keys id, type and props, so the result always carries
        // them.
        return raw.toMutableMap().apply {
            put("id", id)
            put("type", type)
            put("props", props)
        }
    }
}
