/*
 * Binds one list item to onItemClick so it can serve as a no-argument handler.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

/** () -> Unit 函数：以当前列表项回调 onItemClick */
internal class UnclearedItemClick(
    private val onItemClick: (UnclearedListItem) -> Unit,
    private val item: UnclearedListItem,
) : () -> Unit {
    /**
     * Calling the object and calling click() do the same thing.
     */
    override fun invoke() { click() }
    fun click() {
        onItemClick(item)
    }
}
