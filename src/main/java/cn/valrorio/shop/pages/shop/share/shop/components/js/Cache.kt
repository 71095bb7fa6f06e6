/*
 * Keeps one top-level ImageCache and exposes it through a CacheExports object whose four methods
 * each forward directly to it; the page composable has an empty body.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

import androidx.compose.runtime.Composable

val imageCache = ImageCache()

/**
 * Both values are top-level, so every caller of cacheExports shares the same imageCache.
 */
val cacheExports = object : CacheExports {
    override fun get(url: String): String = imageCache.get(url)
    override fun set(urls: List<String>) {
        imageCache.set(urls)
    }

    override fun clear(payload: CacheClearPayload) {
        imageCache.clear(payload)
    }

    override fun clearAll() = imageCache.clearAll()

}

/**
 * 页面：ShopShareShopComponentsJsCachePage
 *
 * 说明：
 * - 作用：JS API。
 * @param params 路由参数 Map。
 * @param onBack 返回回调。
 * @param onNavigate 跳页回调。
 */
@Composable
fun ShopShareShopComponentsJsCachePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
}
