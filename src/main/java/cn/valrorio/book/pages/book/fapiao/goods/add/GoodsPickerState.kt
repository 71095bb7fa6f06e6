/*
 * Immutable picker state that defaults to hidden, with an empty title, an empty type and no items.
 */
package cn.valrorio.book.pages.book.fapiao.goods.add

data class GoodsPickerState(
    val visible: Boolean = false,
    val title: String = "",
    val type: String = "",
    val items: List<GoodsPickerItem> = emptyList(),
)
