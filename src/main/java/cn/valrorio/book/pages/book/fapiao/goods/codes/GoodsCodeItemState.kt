/*
 * Holds one goods code row. payload returns the stored raw map when it has entries, and otherwise
 * builds a map from the five typed fields.
 */
package cn.valrorio.book.pages.book.fapiao.goods.codes

internal data class GoodsCodeItemState(
    val name: String = "",
    val code: String = "",
    val simName: String = "",
    val taxRate: String = "",
    val had: Boolean = false,
    val raw: Map<String, Any?> = emptyMap(),
) {
    fun payload(): Map<String, Any?> {
        // An empty raw map means no source map was kept, so the typed fields are used instead.
        if (raw.isEmpty()) {
            return mapOf(
                "name" to name,
                "code" to code,
                "simName" to simName,
                "taxRate" to taxRate,
                "had" to had
            )
        }
        return raw
    }
}
