/*
 * Supplies a content type for each list index: always null, but only after items[index] is read,
 * so an out-of-range index still throws.
 */
package cn.valrorio.book.pages.book.car.profit

// 提供 contentType lambda，内容类型始终为 null
internal class ProfitItemContentType(
    private val items: List<ProfitMember>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
