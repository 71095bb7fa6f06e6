/*
 * Holds one shop row for the citywide list, with a car count and the source object it came from,
 * from which route arguments are rebuilt.
 */
package cn.valrorio.discover.pages.discover.citywide.shops

import cn.valrorio.common.models.Shop

internal data class CitywideShopRow(
    val storeId: Long = 0,
    val storeName: String = "",
    val storePortrait: String = "",
    val storeRole: String = "",
    val carAdd: String = "",
    val ownerPhone: String = "",
    val market: Boolean = false,
    val count: Int = 0,
    val raw: Any? = null,
) {
    val canAddCar: Boolean get() = storeRole == "管理员" || carAdd == "是"
    /**
     * Returns a new row, so the original keeps its old count.
     */
    fun withCount(nextCount: Int): CitywideShopRow = copy(count = nextCount)
    /**
     * A Map source keeps its entries with stringified keys and a Shop uses its own conversion, so
     * a count set by withCount appears only in the fallback map, which nests the phone under
     * owner.
     */
    fun toRouteMap(): Map<String, Any?> = when (val value = raw) {
        is Map<*, *> -> value.entries.associate { "${it.key}" to it.value }
        is Shop -> value.toRouteMap()
        else -> mapOf(
            "storeId" to storeId,
            "storeName" to storeName,
            "storePortrait" to storePortrait,
            "storeRole" to storeRole,
            "carAdd" to carAdd,
            "owner" to mapOf("phone" to ownerPhone),
            "count" to count,
        )
    }
}
