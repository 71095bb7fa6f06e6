/*
 * Gives every lazy-list index the same null content type, so all stock rows count as one kind.
 */
package cn.valrorio.book.pages.book.customer.bills

/** 所有库存项共享同一种内容类型（null）。 */
class IndexedItemContentType(
    private val items: List<Any>,
) : (Int) -> Nothing? {
    override fun invoke(index: Int): Nothing? {
        items[index]
        return null
    }
}
