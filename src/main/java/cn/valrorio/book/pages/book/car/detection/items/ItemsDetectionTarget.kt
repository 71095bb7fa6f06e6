/*
 * Wraps a single name and turns it into a one-entry map under the key "name".
 */
package cn.valrorio.book.pages.book.car.detection.items

data class ItemsDetectionTarget(
    val name: String = ""
) {
    fun toPayload(): Map<String, Any> = mapOf(
        "name" to name
    )
}
