/*
 * Binds the package's poster module to ShopSharePosterModule and provides an image URL helper,
 * plus a composable page that takes route params and back and navigate callbacks.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

import androidx.compose.runtime.Composable

private const val CANVAS_WIDTH = 750
private const val QR_PADDING = 6
private const val QR_BORDER_SIZE = 12
private const val DEFAULT_QR = "/static/icon/code-item.png"

val posterModule: PosterModule = ShopSharePosterModule

/**
 * Only leading and trailing whitespace is removed, so blank input becomes an empty string.
 */
internal fun normalizeImageUrl(url: String): String = url.trim()

@Composable
fun ShopShareShopComponentsJsPosterPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
}
