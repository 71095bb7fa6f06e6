/*
 * Holds one goods line of an invoice, with every field kept as a string that defaults to empty.
 */
package cn.valrorio.book.pages.book.fapiao.edit

internal data class FapiaoGoods(
    val goodsName: String = "",
    val goodsCode: String = "",
    val goodsPrice: String = "",
    val raxRate: String = "",
    val taxPrice: String = "",
) {
    /**
     * Each key matches its property name, and values pass through unchanged as strings.
     */
    fun toPayloadMap(): Map<String, Any> = mapOf(
        "goodsName" to goodsName,
        "goodsCode" to goodsCode,
        "goodsPrice" to goodsPrice,
        "raxRate" to raxRate,
        "taxPrice" to taxPrice,
    )
}
