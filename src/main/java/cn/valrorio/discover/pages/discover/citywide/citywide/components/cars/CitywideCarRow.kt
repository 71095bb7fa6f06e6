/*
 * A list row that pairs an id and its raw map with parsed detail.
 */
package cn.valrorio.discover.pages.discover.citywide.citywide.components.cars

import cn.valrorio.discover.pages.discover.citywide.citywide.components.car_item.CitywideCarItemData

internal data class CitywideCarRow(
    val id: Long = 0L,
    val raw: Map<String, Any?> = emptyMap(),
    val detail: CitywideCarItemData = CitywideCarItemData(),
) {
    /**
     * Rows without a positive id fall back to the raw map's hash, so such rows with equal maps
     * share a key.
     */
    fun stableKey(): String {
        return when {
            id > 0L -> "citywide_item_$id"
            else -> "citywide_item_${raw.hashCode()}"
        }
    }
}
