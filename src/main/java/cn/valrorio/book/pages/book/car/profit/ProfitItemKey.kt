/*
 * Maps a list index to a key by passing both the index and the member at that index to the
 * supplied key function.
 */
package cn.valrorio.book.pages.book.car.profit

// 提供 key lambda：按下标取成员后交给 key 函数
internal class ProfitItemKey(
    private val key: (Int, ProfitMember) -> Any,
    private val items: List<ProfitMember>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key.invoke(p1, items[p1])
    }
}
