/*
 * Caches tips-page navigation snapshots by key, evicting the least recently used beyond 16; all
 * access is synchronized.
 */
package cn.valrorio.book.pages.book.tips

object TipsPageNavigationStateStore {
    private const val MAX_STATE_COUNT = 16

    /**
     * Access order true means each get or put moves the key last, so iteration starts at the least
     * recent.
     */
    private val states = LinkedHashMap<String, TipsPageNavigationState>(MAX_STATE_COUNT, 0.75f, true)

    @Synchronized
    fun get(key: String): TipsPageNavigationState? = states[key]?.let { state ->
        state.copy(
            tabFilters = state.tabFilters.toList(),
            tabCounts = state.tabCounts.toList(),
        )
    }

    @Synchronized
    fun put(
        key: String,
        currentTab: Int,
        tabFilters: List<TipsTabFilterState>,
        tabCounts: List<Int>,
    ) {
        if (key.isBlank()) return
        states[key] = TipsPageNavigationState(
            currentTab = currentTab.coerceIn(0, tipsTabs.lastIndex),
            tabFilters = tabFilters.toList(),
            tabCounts = tabCounts.toList(),
        )
        while (states.size > MAX_STATE_COUNT) {
            val firstKey = states.entries.firstOrNull()?.key ?: return
            states.remove(firstKey)
        }
    }

    @Synchronized
    fun remove(key: String) {
        states.remove(key)
    }
}
