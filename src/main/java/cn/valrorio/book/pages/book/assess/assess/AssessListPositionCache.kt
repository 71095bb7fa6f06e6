/*
 * Keeps the last list scroll position for each book in memory, keyed by book id, guarding the map
 * with a lock so reads and writes from different threads do not interleave.
 */
package cn.valrorio.book.pages.book.assess.assess

internal object AssessListPositionCache {
    private val positions = mutableMapOf<Long, AssessListPosition>()

    /**
     * Unknown ids get a fresh (0, 0) position, so callers never handle null.
     */
    fun read(bookId: Long): AssessListPosition {
        synchronized(positions) {
            return positions[bookId] ?: AssessListPosition()
        }
    }

    fun update(bookId: Long, index: Int, offset: Int) {
        // Non-positive ids are ignored, and negative values are clamped, e.g. offset -12 is stored
        // as 0.
        if (bookId <= 0L) return
        synchronized(positions) {
            positions[bookId] = AssessListPosition(index.coerceAtLeast(0), offset.coerceAtLeast(0))
        }
    }
}
