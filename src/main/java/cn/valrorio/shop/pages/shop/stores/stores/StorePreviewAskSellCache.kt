/*
 * Holds one AskSellState per string key in memory for the life of the process; unknown keys return
 * null.
 */
package cn.valrorio.shop.pages.shop.stores.stores

internal object StorePreviewAskSellCache {
    private val states = mutableMapOf<String, AskSellState>()

    fun get(key: String): AskSellState? {
        return states[key]
    }

    fun set(key: String, state: AskSellState) {
        states[key] = state
    }
}
