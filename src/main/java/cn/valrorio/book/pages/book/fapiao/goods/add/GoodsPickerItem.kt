/*
 * One picker option, carrying a label, a value, a free type and a tax rate.
 */
package cn.valrorio.book.pages.book.fapiao.goods.add

data class GoodsPickerItem(
    val label: String,
    val value: String,
    val freeType: Int,
    val taxRate: String
)
