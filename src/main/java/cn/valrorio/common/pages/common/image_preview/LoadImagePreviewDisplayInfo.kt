/*
 * Passes the screen width as the target width and the screen height as the height cap to
 * resolveImagePreviewDisplayInfo.
 */
package cn.valrorio.common.pages.common.image_preview

internal fun loadImagePreviewDisplayInfo(
    url: String,
    screenWidthPx: Float,
    screenHeightPx: Float,
): ImagePreviewDisplayInfo {
    return resolveImagePreviewDisplayInfo(
        url = url,
        targetWidth = screenWidthPx,
        maxHeight = screenHeightPx,
    )
}
