/*
 * Remembers the selected tab for each Long key in memory for the life of the process, and reads
 * unknown keys as tab 0.
 */
package cn.valrorio.shop.pages.shop.car.details

internal object DetailsTabMemory {
    private val tabIndexes = mutableMapOf<Long, Int>()

    fun get(key: Long): Int {
        return tabIndexes[key] ?: 0
    }

    fun set(key: Long, index: Int) {
        // Only positive keys with tab 0 or 1 are stored; any other call is silently dropped.
        if (key > 0L && index in 0..1) {
            tabIndexes[key] = index
        }
    }
}
