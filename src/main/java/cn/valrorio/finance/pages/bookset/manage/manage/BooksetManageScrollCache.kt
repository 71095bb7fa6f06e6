/*
 * Keeps non-negative integer positions per string key in one process-wide map, locking it on every
 * access.
 */
package cn.valrorio.finance.pages.bookset.manage.manage

internal object BooksetManageScrollCache {
    private val positions = mutableMapOf<String, Int>()

    fun read(key: String): Int = synchronized(positions) {
        // A key never updated reads as 0.
        positions[key] ?: 0
    }

    fun update(key: String, value: Int) = synchronized(positions) {
        // Negative values are stored as 0.
        positions[key] = value.coerceAtLeast(0)
    }
}
