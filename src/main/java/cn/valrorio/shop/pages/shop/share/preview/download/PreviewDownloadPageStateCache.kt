/*
 * Keeps one page snapshot in memory, built from a payload and a selected index, and hands it out
 * once through consume, which then empties the slot.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

object PreviewDownloadPageStateCache {
    private var snapshot: PreviewDownloadPageSnapshot? = null

    fun save(payload: PreviewDownloadPayload, selectedIndex: Int) {
        // An out-of-range index, such as 5 on a three-item list, stores sbId 0 but keeps the index
        // unchanged.
        val selectedSbId = payload.list.getOrNull(selectedIndex)?.sbId ?: 0L
        snapshot = PreviewDownloadPageSnapshot(
            payloadKey = payload.snapshotKey(),
            selectedIndex = selectedIndex,
            selectedSbId = selectedSbId
        )
    }

    fun consume(): PreviewDownloadPageSnapshot? {
        val result = snapshot
        snapshot = null
        return result
    }

    fun clear() {
        snapshot = null
    }
}
