/*
 * Gives every LazyColumn row a null contentType; the items[index] read still throws for an index
 * out of range.
 */
package cn.valrorio.payment.pages.payment.records

/**
 * LazyColumn item 的 contentType，始终为 null。
 */
internal class RecordsPageItemNullKey internal constructor(
    private val items: List<PaymentRecordItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
