/*
 * One share option: a label with an always flag.
 */
package cn.valrorio.book.pages.book.car.mileagerecord

internal data class MileagerecordShareSelectorItem(
    val label: String,
    val always: Boolean = false
) {
    fun toRouteMap(): Map<String, Any> {
        // linkedMapOf keeps insertion order, so label comes before always.
        return linkedMapOf("label" to label, "always" to always)
    }
}
