/*
 * Builds a list key by passing the index and its entry to key.
 */
package cn.valrorio.book.pages.book.common.daily_filter

internal class DailyFilterItemKey(
        private val key: (Int, DailyFilterEntry) -> Any,
        private val items: List<DailyFilterEntry>) :
        Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(index, items[index])
}
