/*
 * Holds the arguments for an image preview and flattens them into a map for routing.
 */
package cn.valrorio.common.models

/**
 * 图片预览参数
 */
data class IdcardImgsIndexImagePreviewPayloadData(
    var urls: List<String> = emptyList(),
    var index: Int = 0,
    var callbackId: String = "",
    var delAuth: Boolean = false,
    var showDelete: Boolean = false
) {
    /**
     * Builds a new map from the current property values on each call, with keys named exactly as
     * the properties.
     */
    fun toRouteMap(): Map<String, Any?> = mapOf(
        "urls" to urls,
        "index" to index,
        "callbackId" to callbackId,
        "delAuth" to delAuth,
        "showDelete" to showDelete
    )
}
