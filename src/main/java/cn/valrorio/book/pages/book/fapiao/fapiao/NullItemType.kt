/*
 * Returns null as the content type for every index. Reading items[index] first makes an
 * out-of-range index throw.
 */
package cn.valrorio.book.pages.book.fapiao.fapiao

internal class NullItemType(
    private val items: List<MonthRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
