/*
 * Keeps at most one snapshot per book and page type in a process-wide map, keyed as
 * "bookId|pageType". All three calls are synchronized, and take returns a snapshot only once
 * because it also removes it.
 */
package cn.valrorio.book.pages.book.daily.bills

internal object DailyBillsReturnStateStore {
    private val snapshots = mutableMapOf<String, DailyBillsReturnSnapshot>()

    private fun key(bookId: Long, pageType: String): String {
        return "$bookId|$pageType"
    }

    @Synchronized
    fun save(bookId: Long, pageType: String, snapshot: DailyBillsReturnSnapshot) {
        snapshots[key(bookId, pageType)] = snapshot
    }

    @Synchronized
    fun take(bookId: Long, pageType: String): DailyBillsReturnSnapshot? {
        return snapshots.remove(key(bookId, pageType))
    }

    @Synchronized
    fun clear(bookId: Long, pageType: String) {
        snapshots.remove(key(bookId, pageType))
    }
}
