/*
 * Caches one CustomerListUiState per user, book and tab in process memory, creating it on the
 * first get and reusing it after that.
 */
package cn.valrorio.book.pages.book.customer.customer

object CustomerListUiStateStore {
    private val states = mutableMapOf<String, CustomerListUiState>()

    fun get(userId: Long, bookId: Long, tabType: Int): CustomerListUiState {
        val key = "$userId:$bookId:$tabType"
        return states.getOrPut(key) { CustomerListUiState() }
    }

    fun clear(userId: Long, bookId: Long) {
        if (userId <= 0L || bookId <= 0L) return
        // The trailing colon keeps user 1, book 1 from also clearing keys for book 12.
        val prefix = "$userId:$bookId:"
        states.keys.removeAll { it.startsWith(prefix) }
    }
}
