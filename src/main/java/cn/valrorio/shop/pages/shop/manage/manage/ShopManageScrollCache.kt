/*
 * Keeps scroll positions per key in one shared in-memory map, and both calls lock that map.
 */
package cn.valrorio.shop.pages.shop.manage.manage

import kotlin.ranges.coerceAtLeast

// 内存型滚动缓存, 用来存页面的滚动位置
object ShopManageScrollCache {
    private val positions = mutableMapOf<String, Int>()

    fun read(key: String): Int = synchronized(positions) { positions[key] ?: 0 }

    fun update(key: String, value: Int) = synchronized(positions) {
        // Negative values are clamped, so -5 is stored as 0, and keys never written read as 0.
        positions[key] = value.coerceAtLeast(0)
    }
}
