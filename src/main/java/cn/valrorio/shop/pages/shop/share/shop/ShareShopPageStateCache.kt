/*
 * A single process-wide slot holds one page snapshot, and each save replaces the previous one.
 */
package cn.valrorio.shop.pages.shop.share.shop

internal object ShareShopPageStateCache {
    private var snapshot: ShareShopPageSnapshot? = null

    fun save(nextSnapshot: ShareShopPageSnapshot) {
        snapshot = nextSnapshot
    }

    // Returns the saved snapshot once, then forgets it.
    fun consume(): ShareShopPageSnapshot? {
        val current = snapshot
        // Emptied here so that a repeat call returns null.
        snapshot = null
        return current
    }

    fun clear() {
        snapshot = null
    }
}
