/*
 * Wraps the preview data and turns it into a route map nested under the "data" key.
 */
package cn.valrorio.common.models

data class CarACIndexImagePreviewPayload(
    var data: CarACIndexImagePreviewPayloadData = CarACIndexImagePreviewPayloadData()
) {
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "data" to data.toRouteMap()
        )
    }
}
