/*
 * One labelled share option with an always flag.
 */
package cn.valrorio.book.pages.book.car.battery_report

internal data class ShareSelectorItem(
    val label: String,
    val always: Boolean = false
) {
    /**
     * Builds a map with keys label and always that hold the two property values.
     */
    fun toMap(): Map<String, Any> = mapOf(
        "label" to label,
        "always" to always
    )
}
