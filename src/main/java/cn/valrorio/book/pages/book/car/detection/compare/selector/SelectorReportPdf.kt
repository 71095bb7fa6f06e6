/*
 * Holds a name, default img, and a list of strings, emitted as a two-key map.
 */
package cn.valrorio.book.pages.book.car.detection.compare.selector

internal data class SelectorReportPdf(
    val name: String = "img",
    val value: List<String> = emptyList()
) {
    fun toPayload(): Map<String, Any?> = mapOf("name" to name, "value" to value)
}
