/*
 * Wraps one data object and turns it into a map holding data's toRouteMap result under "data".
 */
package cn.valrorio.common.models

/** 图片预览参数 */
data class IdcardImgsIndexImagePreviewPayload(
    var data: IdcardImgsIndexImagePreviewPayloadData = IdcardImgsIndexImagePreviewPayloadData(),
) {
    fun toRouteMap(): Map<String, Any> = mapOf(
        "data" to data.toRouteMap(),
    )
}
