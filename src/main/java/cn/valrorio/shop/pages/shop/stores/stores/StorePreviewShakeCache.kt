/*
 * Keeps the last string set for each key in memory; get falls back to an empty string for unset
 * keys.
 */
package cn.valrorio.shop.pages.shop.stores.stores

internal object StorePreviewShakeCache {
    private val states = mutableMapOf<String, String>()

    fun get(key: String): String {
        return states[key] ?: ""
    }

    fun set(key: String, value: String) {
        states[key] = value
    }
}
