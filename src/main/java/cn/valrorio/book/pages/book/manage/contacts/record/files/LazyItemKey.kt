/*
 * Turns a key function of index and item into the index-only key lookup a lazy list expects,
 * reading the item from the captured list.
 */
package cn.valrorio.book.pages.book.manage.contacts.record.files

private class LazyItemKey(
    private val key: (Int, RecordFileItem) -> Any,
    private val items: List<RecordFileItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
