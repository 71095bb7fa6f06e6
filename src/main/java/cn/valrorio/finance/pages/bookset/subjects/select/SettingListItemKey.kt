/*
 * Builds each lazy-list key by passing the index and its item to key.
 */
package cn.valrorio.finance.pages.bookset.subjects.select

// 提供 key
class SettingListItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : Function1<Int, Any> {
    override fun invoke(p1: Int): Any {
        return key.invoke(p1, items[p1])
    }
}
