/*
 * Builds each tab's key by passing its index and item to the given key function.
 */
package cn.valrorio.finance.pages.bookset.manage.subject.subject

internal class SubjectTabsKey(
    private val key: (Int, Any) -> Any,
    private val items: List<SubjectTabItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
