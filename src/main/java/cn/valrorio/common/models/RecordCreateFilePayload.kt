/*
 * Carries four string fields and can flatten them into a map.
 */
package cn.valrorio.common.models

data class RecordCreateFilePayload(
    var id: String = "",
    var name: String = "",
    var url: String = "",
    var size: String = ""
) {
    /**
     * Keys match the property names and the values are read at call time, so reassigning a field
     * afterwards leaves the returned map unchanged.
     */
    fun toRouteMap(): Map<String, Any?> {
        return mapOf(
            "id" to id,
            "name" to name,
            "url" to url,
            "size" to size
        )
    }
}
