/*
 * Holds one assist-check type with its props and turns it into a map with string keys.
 */
package cn.valrorio.finance.pages.bookset.assistcheck.components.types

internal data class AssistcheckTypeItem(
    val id: Long = 0L,
    val type: String = "",
    val isDef: Boolean = false,
    val props: List<Any?> = emptyList(),
) {
    /**
     * The keys match the field names, and props goes into the map unchanged.
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "id" to id,
        "type" to type,
        "isDef" to isDef,
        "props" to props,
    )
}
