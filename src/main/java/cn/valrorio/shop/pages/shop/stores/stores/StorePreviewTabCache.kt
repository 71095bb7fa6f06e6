/*
 * Remembers a tab index per key in memory, storing negatives as 0, so -2 reads back as 0; unset
 * keys also read 0.
 */
package cn.valrorio.shop.pages.shop.stores.stores

internal object StorePreviewTabCache {
    private val tabs = mutableMapOf<String, Int>()

    fun get(key: String): Int {
        return tabs[key] ?: 0
    }

    fun set(key: String, index: Int) {
        tabs[key] = index.coerceAtLeast(0)
    }
}
