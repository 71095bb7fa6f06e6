/*
 * Keeps one ScorePageState per key; get creates it on first use, and clear discards it.
 */
package cn.valrorio.shop.pages.shop.manage.score.score

object ScorePageStateCache {
    private val states = mutableMapOf<String, ScorePageState>()

    fun get(key: String): ScorePageState = states.getOrPut(key) { ScorePageState() }

    fun clear(key: String) {
        states.remove(key)
    }
}
