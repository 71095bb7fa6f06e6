/*
 * Holds the selected filter values that onSure stores in CacheStore under CUSTOMER_FILTER_SOURCE.
 */
package cn.valrorio.book.pages.book.common.customer_filter

/**
 * The result payload of the customer filter.
 */
internal data class CustomerFilterPayload constructor(
    val types: List<String> = emptyList(),
    val levels: List<String> = emptyList(),
    val customerSources: List<String> = emptyList(),
    val links: List<CustomerFilterLink> = emptyList()
) {
    /**
     * Each link becomes its own map; empty selections still produce their keys, mapped to empty
     * lists.
     */
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "types" to types,
        "levels" to levels,
        "customerSources" to customerSources,
        "links" to links.map { it.toRouteMap() }
    )
}
