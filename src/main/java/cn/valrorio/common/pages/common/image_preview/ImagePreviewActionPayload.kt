/*
 * Groups the four strings of an image preview action, all required with no defaults.
 */
package cn.valrorio.common.pages.common.image_preview

internal data class ImagePreviewActionPayload(
    val type: String,
    val url: String,
    val target: String,
    val temp: String
)
