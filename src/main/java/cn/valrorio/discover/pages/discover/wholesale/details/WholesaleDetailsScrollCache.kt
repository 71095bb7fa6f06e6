/*
 * Keeps scroll positions in an unsynchronized map keyed by route id; ids of zero or below are
 * never stored and read back as 0.
 */
package cn.valrorio.discover.pages.discover.wholesale.details

// 进程内的详情列表滚动位置缓存: save 记录位置, take 取出后即移除。
object WholesaleDetailsScrollCache {
    private val positions = mutableMapOf<Long, Int>()

    fun save(routeId: Long, position: Int) {
        // A negative position such as -3 is stored as 0.
        if (routeId > 0) positions[routeId] = position.coerceAtLeast(0)
    }

    fun take(routeId: Long): Int = if (routeId > 0) positions.remove(routeId) ?: 0 else 0

    fun clear(routeId: Long) {
        if (routeId > 0) positions.remove(routeId)
    }
}
