/*
 * Caches positions per positive route id in memory; take returns a saved value once, then removes
 * it, and gives 0 when none exists.
 */
package cn.valrorio.discover.pages.discover.citywide.details

internal object CitywideDetailsScrollCache {
    /**
     * 进程内详情页滚动位置缓存，不持久化。
     */
    private val positions = LinkedHashMap<Long, Int>()

    fun save(routeId: Long, position: Int) {
        if (routeId <= 0L) return
        // Negative positions are stored as 0.
        positions[routeId] = position.coerceAtLeast(0)
    }

    /**
     * 取出并移除缓存值
     */
    fun take(routeId: Long): Int {
        if (routeId <= 0L) return 0
        return positions.remove(routeId) ?: 0
    }

    fun clear(routeId: Long) {
        if (routeId <= 0L) return
        positions.remove(routeId)
    }
}
