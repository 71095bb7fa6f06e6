/*
 * Remembers scroll positions per key in a synchronized, insertion-ordered map capped at 64
 * entries, and never stores blank keys.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

internal object SettingScrollMemory {
    private const val MAX_ENTRIES = 64
    private val positions = LinkedHashMap<String, SettingScrollPosition>()

    @Synchronized
    fun get(key: String): SettingScrollPosition {
        if (key.isBlank()) return SettingScrollPosition()
        return positions[key] ?: SettingScrollPosition()
    }

    @Synchronized
    fun set(key: String, itemIndex: Int, itemOffset: Int) {
        if (key.isBlank()) return
        // Negative values clamp to zero, so (-3, 7) is stored as (0, 7).
        positions[key] = SettingScrollPosition(
            itemIndex = itemIndex.coerceAtLeast(0),
            itemOffset = itemOffset.coerceAtLeast(0)
        )
        // Evict the oldest entries once the limit is exceeded.
        while (positions.size > MAX_ENTRIES) {
            // Overwriting a key keeps its insertion slot, so eviction follows first insertion, not
            // last use.
            positions.keys.firstOrNull()?.let(positions::remove) ?: break
        }
    }
}
