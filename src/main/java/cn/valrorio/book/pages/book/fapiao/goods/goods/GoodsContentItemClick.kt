/*
 * Wraps one goods item and a handler as a no-argument callback that calls onItem with that item.
 */
package cn.valrorio.book.pages.book.fapiao.goods.goods

internal class GoodsContentItemClick(
    private val onItem: (GoodsItemState) -> Unit,
    private val item: GoodsItemState,
) :
    () -> Unit {
    override fun invoke() {
        onItem(item)
    }
}
