/*
 * Describes one share selector entry and turns it into a map.
 */
package cn.valrorio.book.pages.book.car.maintenance

internal data class MaintenanceShareSelectorItem(
    val label: String,
    val always: Boolean = false
) {
    /**
     * The map keeps insertion order: label first, then always.
     */
    fun toRouteMap(): Map<String, Any> = linkedMapOf(
        "label" to label,
        "always" to always
    )
}
