/*
 * Keeps at most one page snapshot; save overwrites it, consume hands it out once and empties the
 * slot, and clear drops it.
 */
package cn.valrorio.shop.pages.shop.share.car

internal object ShareCarPageStateCache {
    private var cachedSnapshot: ShareCarPageSnapshot? = null

    fun save(nextSnapshot: ShareCarPageSnapshot) {
        cachedSnapshot = nextSnapshot
    }

    fun consume(): ShareCarPageSnapshot? {
        val snapshot = cachedSnapshot
        cachedSnapshot = null
        return snapshot
    }

    fun clear() {
        cachedSnapshot = null
    }
}
