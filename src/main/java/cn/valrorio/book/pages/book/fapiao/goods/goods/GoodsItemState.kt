/*
 * Describes one goods entry with its name, code, short name and tax rate, plus an optional raw
 * map.
 */
package cn.valrorio.book.pages.book.fapiao.goods.goods

data class GoodsItemState(
    val id: Long = 0,
    val goodsName: String = "",
    val goodsCode: String = "",
    val goodsSimName: String = "",
    val taxRate: String = "",
    val raw: Map<String, Any> = emptyMap(),
) {
    /**
     * Puts the short name between asterisks before the name, so short name "A" and name "B" give
     * "*A*B".
     */
    val title: String
        get() = "*${goodsSimName}*${goodsName}"

    /**
     * Returns raw unchanged when it has any entry. Only an empty raw falls back to a map built
     * from the five typed fields.
     */
    fun payload(): Map<String, Any> = raw.ifEmpty {
        mapOf(
            "id" to id,
            "goodsName" to goodsName,
            "goodsCode" to goodsCode,
            "goodsSimName" to goodsSimName,
            "taxRate" to taxRate,
        )
    }
}
