/*
 * Holds one shared, in-memory scroll position per string key; update writes and read fetches, both
 * under the map's lock so callers on different threads don't interleave.
 */
package cn.valrorio.book.pages.book.attendance.attendance.components.setting

/** 按键缓存滚动位置，负值按 0 保存。 */
internal object AttendanceSettingScrollCache {
    private val positions = mutableMapOf<String, Int>()

    fun read(key: String): Int {
        synchronized(positions) {
            // A key that was never updated reads as 0, the same value a clamped negative update
            // leaves.
            return positions[key] ?: 0
        }
    }

    fun update(key: String, value: Int) {
        synchronized(positions) {
            positions[key] = value.coerceAtLeast(0)
        }
    }
}
