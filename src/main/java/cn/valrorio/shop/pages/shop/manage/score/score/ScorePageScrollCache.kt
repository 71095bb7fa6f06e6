/*
 * Keeps scroll offsets per key in a process-wide map held in memory; unknown keys read as 0.
 */
package cn.valrorio.shop.pages.shop.manage.score.score

internal object ScorePageScrollCache {
    private val states = mutableMapOf<String, Int>()

    fun get(key: String): Int = states[key] ?: 0

    fun set(key: String, value: Int) {
        // Negative offsets are clamped, so set(k, -5) stores 0.
        states[key] = value.coerceAtLeast(0)
    }

    fun clear(key: String) {
        states.remove(key)
    }
}
