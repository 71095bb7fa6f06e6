/*
 * Text, image URLs, QR URL and config lines a poster is drawn from; every field defaults to empty.
 */
package cn.valrorio.shop.pages.shop.share.preview.poster

internal data class PreviewPosterRenderData(
    val carTitle: String = "",
    val carSubtitle: String = "",
    val price: String = "",
    val priceLabel: String = "",
    val imageUrls: List<String> = emptyList(),
    val qrUrl: String = "",
    val storeName: String = "",
    val configs: List<String> = emptyList()
)
