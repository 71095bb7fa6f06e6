/*
 * Process-wide scroll offsets keyed by user id; every access locks the map, and unknown users read
 * 0.
 */
package cn.valrorio.discover.pages.home

import kotlin.ranges.coerceAtLeast

internal object DiscoverScrollPositionCache {
    private val positions = mutableMapOf<Long,Int>()

    fun read(userId: Long): Int {
        return synchronized(positions) {
            positions[userId] ?: 0
        }
    }

    fun update(userId: Long,value: Int) {
        synchronized(positions) {
            // Clamps negatives, so -5 is stored as 0.
            positions[userId] = value.coerceAtLeast(0)
        }
    }
}
