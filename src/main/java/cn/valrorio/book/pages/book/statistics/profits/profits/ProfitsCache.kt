package cn.valrorio.book.pages.book.statistics.profits.profits

/**
 * Per book, the member profits list's scroll position (first visible item and its offset), kept
 * while the statistics page stays open.
 */
internal val profitsScrollCacheByBook = mutableMapOf<Long, Pair<Int, Int>>()

fun resetStatisticsProfitsCache() {
    profitsScrollCacheByBook.clear()
    profitsCacheByBook.clear()
}
