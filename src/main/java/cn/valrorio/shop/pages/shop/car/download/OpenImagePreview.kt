/*
 * Opens the preview page with every image URL and the tapped item's position in that list.
 */
package cn.valrorio.shop.pages.shop.car.download

import androidx.compose.runtime.MutableState

internal fun openImagePreview(
    item: DownloadImageItem,
    images: MutableState<List<DownloadImageItem>>,
    onNavigate: (String, Map<String, Any>) -> Unit,
) {
    val urls = images.value.map { it.url }
    // If the URL is absent, indexOf returns -1, which is raised to 0. If URLs repeat, the first
    // match is used.
    onNavigate(
        "pages/common/image_preview/image_preview",
        mapOf(
            "urls" to urls,
            "index" to urls.indexOf(item.url).coerceAtLeast(0),
            "mode" to "lite",
        ),
    )
}
