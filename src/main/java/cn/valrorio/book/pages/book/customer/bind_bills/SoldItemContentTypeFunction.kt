/*
 * Gives each sold-list index the content type null; reading items[i] throws if the index is out of
 * range.
 */
package cn.valrorio.book.pages.book.customer.bind_bills

class SoldItemContentTypeFunction(
    private val items: List<SelectableBill>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
