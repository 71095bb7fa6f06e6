/*
 * Holds image URLs, a start index, a callback id and two delete flags, and exports them as a map.
 */
package cn.valrorio.common.models

data class CarACIndexImagePreviewPayloadData(
    var urls: List<String> = emptyList(),
    var index: Int = 0,
    var callbackId: String = "",
    var delAuth: Boolean = false,
    var showDelete: Boolean = false
) {
    /**
     * Each key matches its property name exactly.
     */
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "urls" to urls,
            "index" to index,
            "callbackId" to callbackId,
            "delAuth" to delAuth,
            "showDelete" to showDelete
        )
    }
}
