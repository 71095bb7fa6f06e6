/*
 * Holds one preview data object and converts it into a map that nests that object's own map.
 */
package cn.valrorio.common.models

data class DrivingLicenceImgsIndexImagePreviewPayload(
    var data: DrivingLicenceImgsIndexImagePreviewPayloadData = DrivingLicenceImgsIndexImagePreviewPayloadData(),
) {
    fun toRouteMap(): Map<String, Any?> {
        return mapOf("data" to (data.toRouteMap() as Any?))
    }
}
