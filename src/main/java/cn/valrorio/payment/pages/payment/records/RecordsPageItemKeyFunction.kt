/*
 * Turns an index into a LazyColumn item key by passing the index and items[index] to key.
 */
package cn.valrorio.payment.pages.payment.records

/**
 * 为 LazyColumn item 提供 key。
 */
internal class RecordsPageItemKeyFunction internal constructor(
    private val key: (Int, PaymentRecordItem) -> Any,
    private val items: List<PaymentRecordItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
