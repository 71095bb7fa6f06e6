/*
 * Shares scroll positions by key across callers, and every access locks the same map.
 */
package cn.valrorio.book.pages.book.attendance.group

object AttendanceGroupScrollCache {
    private val positions = mutableMapOf<String, Int>()

    /**
     * A key with no stored position reads as 0.
     */
    fun read(key: String): Int = synchronized(positions) { positions[key] ?: 0 }

    fun update(key: String, value: Int) {
        synchronized(positions) {
            // Negative values are stored as 0, so -5 becomes 0.
            positions[key] = value.coerceAtLeast(0)
        }
    }
}
