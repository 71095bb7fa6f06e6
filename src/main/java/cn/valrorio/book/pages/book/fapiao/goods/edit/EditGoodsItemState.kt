/*
 * Holds one editable goods row. title joins the short name and the name with asterisks, so "A" and
 * "B" give "*A*B".
 */
package cn.valrorio.book.pages.book.fapiao.goods.edit

internal data class EditGoodsItemState(
    val id: Long = 0L,
    val goodsName: String = "",
    val goodsCode: String = "",
    val goodsSimName: String = "",
    val raw: Map<String, Any?> = emptyMap(),
) {
    val title: String
        get() = "*$goodsSimName*$goodsName"
}
