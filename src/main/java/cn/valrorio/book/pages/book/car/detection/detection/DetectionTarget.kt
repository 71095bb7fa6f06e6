/*
 * Wraps a single name and converts it into a one-entry map keyed "name".
 */
package cn.valrorio.book.pages.book.car.detection.detection

data class DetectionTarget(
    val name: String = "",
) {
    fun toPayload(): Map<String, Any> = mapOf("name" to name)
}
