/*
 * Keeps one FailPageState for each CustomerListUiState in a shared, synchronized cache. A state is
 * built from the list state's cached items on first request, and the cache is capped at 32
 * entries.
 */
package cn.valrorio.book.pages.book.customer.customer.components.fail

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

internal object FailPageStateStore {
    private const val MAX_STATE_COUNT = 32
    /**
     * The access-order flag lets getOrPut's lookup move a hit to the end, so the first entry is
     * always the least recently used.
     */
    private val states = LinkedHashMap<CustomerListUiState, FailPageState>(MAX_STATE_COUNT, 0.75f, true)

    @Synchronized
    fun get(listUiState: CustomerListUiState): FailPageState {
        return states.getOrPut(listUiState) {
            FailPageState(listUiState.cachedItems)
        }.also {
            // Access-ordered map: evict least recently used entries beyond the limit
            while (states.size > MAX_STATE_COUNT) {
                // The break ends the loop if the map is somehow empty.
                val oldestKey = states.entries.firstOrNull()?.key ?: break
                states.remove(oldestKey)
            }
        }
    }
}
