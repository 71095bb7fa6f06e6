/*
 * Carries seven string lists for the filter fields and flattens them into a string-keyed map for
 * route arguments.
 */
package cn.valrorio.book.pages.book.shenpi.shenpi.components.list

import kotlin.collections.emptyList

internal data class ShenpiFilterSource(
    val items: List<String> = emptyList(),
    val costs: List<String> = emptyList(),
    val sales: List<String> = emptyList(),
    val dailyCosts: List<String> = emptyList(),
    val dailySales: List<String> = emptyList(),
    val soldCosts: List<String> = emptyList(),
    val soldSales: List<String> = emptyList()
) {
    /**
     * Each key matches its property name, and empty lists stay in the map as entries rather than
     * being dropped.
     */
    fun toRouteMap(): Map<String, Any> {
        return mapOf(
            "items" to items,
            "costs" to costs,
            "sales" to sales,
            "dailyCosts" to dailyCosts,
            "dailySales" to dailySales,
            "soldCosts" to soldCosts,
            "soldSales" to soldSales
        )
    }

}
