/*
 * Builds a poster result from a shop, a poster source and an optional QR value.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

interface PosterModule {
    fun get(shop: Any?, poster: PosterSource, qr: String? = null): PosterResult
}
