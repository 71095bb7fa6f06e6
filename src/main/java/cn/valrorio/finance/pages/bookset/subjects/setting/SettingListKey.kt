/*
 * Turns an (index, item) key function into an index-only one by looking the item up in items.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

class SettingListKey(
    private val key: (index: Int, item: SettingSubItem) -> Any,
    private val items: List<SettingSubItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
