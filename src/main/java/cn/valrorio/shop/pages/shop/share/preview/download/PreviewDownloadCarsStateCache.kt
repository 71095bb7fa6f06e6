/*
 * Holds at most one cars snapshot in process memory, and each save replaces the one before it.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

object PreviewDownloadCarsStateCache {
    private var snapshot: PreviewDownloadCarsSnapshot? = null

    fun save(nextSnapshot: PreviewDownloadCarsSnapshot) {
        snapshot = nextSnapshot
    }

    /**
     * This is a one-shot read: a second call returns null until save runs again.
     */
    fun consume(): PreviewDownloadCarsSnapshot? {
        val result = snapshot
        snapshot = null
        return result
    }

    fun clear() {
        snapshot = null
    }
}
