/*
 * Holds a share option's label and its always flag, and converts them to a string-keyed map.
 */
package cn.valrorio.book.pages.book.car.battery_report_old

internal data class ShareSelectorItem(
    val label: String,
    val always: Boolean = false
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "label" to label,
        "always" to always
    )
}
