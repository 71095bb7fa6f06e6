/*
 * Keeps one page state per list UI state in a shared cache. A state is built from that key's
 * cached items on first request. The cache holds at most 32 entries, dropping the least recently
 * used first.
 */
package cn.valrorio.book.pages.book.customer.customer.components.common

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

object CommonPageStateStore {
    private const val MAX_STATE_COUNT = 32
    /**
     * The true access-order flag makes each get move its key to the end, so the first entry is
     * always the least recently used.
     */
    private val states = LinkedHashMap<CustomerListUiState, CommonPageState>(MAX_STATE_COUNT, 0.75f, true)

    @Synchronized
    fun get(listUiState: CustomerListUiState): CommonPageState {
        val state = states.getOrPut(listUiState) {
            CommonPageState(listUiState.cachedItems)
        }
        // Example: a 33rd distinct key raises the size to 33, so the first entry is removed; the
        // new state is last and survives.
        while (states.size > MAX_STATE_COUNT) {
            val eldest = states.entries.firstOrNull() ?: break
            states.remove(eldest.key)
        }
        return state
    }

    @Synchronized
    fun release(listUiState: CustomerListUiState) {
        // A later get for this key builds a fresh state from its cached items.
        states.remove(listUiState)
    }
}
