/*
 * Binds one item to a callback, making a no-argument click handler.
 */
package cn.valrorio.book.pages.book.fapiao.goods.edit

private class GoodsEditItemClick(
    private val onItem: (EditGoodsItemState) -> Unit,
    private val item: EditGoodsItemState,
) : () -> Unit {
    override fun invoke() = onItem(item)
}
