/*
 * Builds each row's key by passing the index and its item to key.
 */
package cn.valrorio.finance.pages.bookset.add.file

class AddFileItemKey(
    private val key: (index: Int, item: VoucherFileItem) -> Any,
    private val items: List<VoucherFileItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
