/*
 * Holds one process-wide slot, so each save replaces any earlier snapshot whatever its routeKey;
 * the navigation flag is set and cleared separately from the snapshot.
 */
package cn.valrorio.book.pages.book.car.heche.heche

import cn.valrorio.book.pages.book.car.heche.HecheEntry
import cn.valrorio.book.pages.book.car.heche.cloneHecheList

/** 暂存合车数据快照，按 routeKey 取回一次后即清除；另记录是否正在跳转子页面。 */
internal object HechePageStateCache {
    private var snapshot: HechePageSnapshot? = null
    private var childNavigating = false

    fun save(routeKey: String, hecheList: List<HecheEntry>, renderVersion: Int) {
        snapshot = HechePageSnapshot(
            routeKey = routeKey,
            hecheList = cloneHecheList(hecheList),
            renderVersion = renderVersion
        )
    }

    fun consume(routeKey: String): HechePageSnapshot? {
        // A routeKey that does not match returns null and leaves the stored snapshot in place for
        // its own route.
        val cached = snapshot?.takeIf { it.routeKey == routeKey }
        if (cached != null) snapshot = null
        return cached
    }

    fun markChildNavigating() {
        childNavigating = true
    }

    fun clearChildNavigating() {
        childNavigating = false
    }

    fun isChildNavigating(): Boolean = childNavigating

    /**
     * Resets both the snapshot and the navigation flag in one call.
     */
    fun clear() {
        snapshot = null
        childNavigating = false
    }
}
