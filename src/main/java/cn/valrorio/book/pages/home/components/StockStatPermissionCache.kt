/*
 * Holds the latest permission snapshot per book id behind synchronized access; put ignores ids at
 * or below zero.
 */
package cn.valrorio.book.pages.home.components

object StockStatPermissionCache {
    private val cache = mutableMapOf<Long, StockStatPermissionSnapshot>()

    @Synchronized
    fun get(bookId: Long): StockStatPermissionSnapshot? = cache[bookId]

    @Synchronized
    fun put(bookId: Long, snapshot: StockStatPermissionSnapshot) {
        if (bookId <= 0L) return
        cache[bookId] = snapshot
    }
}
