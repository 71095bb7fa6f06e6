/*
 * Holds a list of URL strings, an index, a callback id and two flags.
 */
package cn.valrorio.common.models

data class DrivingLicenceImgsIndexImagePreviewPayloadData(
    var urls: List<String> = listOf(),
    var index: Int = 0,
    var callbackId: String = "",
    var delAuth: Boolean = false,
    var showDelete: Boolean = false,
) {
    fun toRouteMap(): Map<String, Any?> {
        // Each key repeats its property name, so the map mirrors the class field for field.
        return mapOf("urls" to (urls as Any?), "index" to index, "callbackId" to callbackId, "delAuth" to delAuth, "showDelete" to showDelete)
    }
}
