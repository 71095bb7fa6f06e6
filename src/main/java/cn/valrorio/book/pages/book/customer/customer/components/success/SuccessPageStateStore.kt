/*
 * Keeps one SuccessPageState per CustomerListUiState key, up to 32, so an equal key gets back the
 * same state; get is synchronized so concurrent lookups don't corrupt the map.
 */
package cn.valrorio.book.pages.book.customer.customer.components.success

import cn.valrorio.book.pages.book.customer.customer.CustomerListUiState

internal object SuccessPageStateStore {
    private const val MAX_STATE_COUNT = 32

    // Access-ordered, so the least recently used state is evicted first.
    private val states = LinkedHashMap<CustomerListUiState, SuccessPageState>(
        MAX_STATE_COUNT,
        0.75f,
        true
    )

    @Synchronized
    fun get(listUiState: CustomerListUiState): SuccessPageState {
        // Only a key's first lookup seeds items from cachedItems; later lookups return the stored
        // state unchanged.
        val state = states.getOrPut(listUiState) {
            SuccessPageState(listUiState.cachedItems)
        }
        // The key just looked up is last in access order and is never removed here; a 33rd key
        // evicts the least recently used.
        while (states.size > MAX_STATE_COUNT) {
            val eldestKey = states.entries.firstOrNull()?.key ?: break
            states.remove(eldestKey)
        }
        return state
    }
}
