/*
 * Stores StorePreviewData per key in memory; a key that was never set yields a fresh default
 * instance with loaded false.
 */
package cn.valrorio.shop.pages.shop.stores.stores

internal object StorePreviewDataCache {
    private val states = mutableMapOf<String, StorePreviewData>()

    fun get(key: String): StorePreviewData {
        return states[key] ?: StorePreviewData()
    }

    fun set(key: String, data: StorePreviewData) {
        states[key] = data
    }
}
