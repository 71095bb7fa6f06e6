/*
 * Process-wide in-memory map of SaleData drafts, keyed by string.
 */
package cn.valrorio.book.pages.book.customer.sold_records.sale

internal object SalePageStateStore {
    private val drafts = mutableMapOf<String, SaleData>()

    /**
     * Reading removes the draft, so a second consume for that key returns null.
     */
    fun consume(key: String): SaleData? = drafts.remove(key)

    fun save(key: String, data: SaleData) {
        drafts[key] = data
    }

    fun clear(key: String) {
        drafts.remove(key)
    }
}
