/*
 * Immutable pairing, visible only within the module, of an item and bsId with jie and dai codes
 * and their names.
 */
package cn.valrorio.book.pages.book.manage.autobook.add.components.sale

internal data class AutobookSaleBindItem(
    val item: String = "",
    val bsId: Long = 0L,
    val jie: String = "",
    val jieName: String = "",
    val dai: String = "",
    val daiName: String = ""
)
