/*
 * Adapts a key function taking index and member into an index-only lookup.
 */
package cn.valrorio.finance.pages.bookset.manage.transfer

private class TransferItemKey(
    private val items: List<TransferMember>,
    private val key: (Int, TransferMember) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
