/*
 * Maps an index to the key computed from items[index]. Lazy-list keys must be non-null and
 * distinct.
 */
package cn.valrorio.book.pages.book.contract.setting.send

internal class SettingSendItemKey(
    private val key: (SettingSendBookItem) -> Any,
    private val items: List<SettingSendBookItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
