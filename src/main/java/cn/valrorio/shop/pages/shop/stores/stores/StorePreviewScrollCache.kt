/*
 * Saves per key a Triple of parent scroll, list index and list offset, in that order; unset keys
 * read as (0, 0, 0).
 */
package cn.valrorio.shop.pages.shop.stores.stores

internal object StorePreviewScrollCache {
    private val states = mutableMapOf<String, Triple<Int, Int, Int>>()

    fun get(key: String): Triple<Int, Int, Int> {
        return states[key] ?: Triple(0, 0, 0)
    }

    fun set(key: String, parentScroll: Int, listIndex: Int, listOffset: Int) {
        states[key] = Triple(parentScroll, listIndex, listOffset)
    }
}
