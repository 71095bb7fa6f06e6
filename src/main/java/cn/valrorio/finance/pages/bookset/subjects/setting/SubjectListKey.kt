/*
 * Builds the lazy-list key for position i from i and items[i] through key.
 */
package cn.valrorio.finance.pages.bookset.subjects.setting

class SubjectListKey(
    private val key: (Int, SettingSubItem) -> Any,
    private val items: List<SettingSubItem>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
