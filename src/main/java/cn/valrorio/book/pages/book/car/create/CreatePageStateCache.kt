/*
 * Keeps one create-page snapshot and three flags in process memory, shared by all callers through
 * this singleton. The skip-refresh and basic-expand flags are set by a mark call and reset by
 * their consume call, so one mark answers true only once; clear resets the snapshot and all flags.
 */
package cn.valrorio.book.pages.book.car.create

/**
 * 快照缓存保存在进程内存中，另外记录子页面跳转、跳过下一次服务端刷新
 * 以及展开基础信息等一次性标记。
 */
internal object CreatePageStateCache {

    private var snapshot: CreatePageSnapshot? = null
    private var childNavigating = false
    private var skipNextServerRefresh = false
    private var basicExpandRequested = false

    fun save(nextSnapshot: CreatePageSnapshot) {
        snapshot = nextSnapshot
    }

    fun peek(): CreatePageSnapshot? = snapshot

    fun markChildNavigating() {
        childNavigating = true
    }

    fun clearChildNavigating() {
        childNavigating = false
    }

    fun isChildNavigating(): Boolean = childNavigating

    fun markLocalChildUpdated() {
        skipNextServerRefresh = true
    }

    fun consumeSkipNextServerRefresh(): Boolean {
        val value = skipNextServerRefresh
        skipNextServerRefresh = false
        return value
    }

    fun markBasicExpanded() {
        // With no saved snapshot this stays null, and only the flag below records the request.
        snapshot = snapshot?.copy(basicShowMore = true)
        basicExpandRequested = true
    }

    fun consumeBasicExpandRequested(): Boolean {
        val value = basicExpandRequested
        basicExpandRequested = false
        return value
    }

    fun clear() {
        snapshot = null
        childNavigating = false
        skipNextServerRefresh = false
        basicExpandRequested = false
    }
}
