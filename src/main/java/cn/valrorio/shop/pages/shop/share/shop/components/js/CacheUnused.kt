/*
 * Keeps image URLs in memory, each stored under itself.
 */
package cn.valrorio.shop.pages.shop.share.shop.components.js

import androidx.compose.runtime.Stable

@Stable
class ImageCache {
    private val cache = mutableMapOf<String, String>()
    /**
     * Unknown URLs return an empty string rather than null.
     */
    fun get(url: String): String = cache[url].orEmpty()
    fun set(urls: List<String>) {
        urls.forEach { u -> cache[u] = u }
    }

    fun clear(payload: CacheClearPayload) {
        cache.remove(payload.url)
    }

    fun clearAll() = cache.clear()
}
