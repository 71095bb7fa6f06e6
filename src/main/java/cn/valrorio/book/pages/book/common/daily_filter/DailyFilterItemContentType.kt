/*
 * Reads the entry at the given index, then always returns null as its content type.
 */
package cn.valrorio.book.pages.book.common.daily_filter

internal class DailyFilterItemContentType(private val items: List<DailyFilterEntry>) :
        Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
