/*
 * The same index-to-key adapter for tabs: it looks up items[index] and passes both the index and
 * the item to key.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

class SettingTabsKey(
    private val key: (index: Int, item: SettingTabItem) -> Any,
    private val items: List<SettingTabItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
