/*
 * Holds a name and money text and turns them into a two-key payload map.
 */
package cn.valrorio.book.pages.book.car.procedure

internal data class ProcedureSubmitItem(
    val name: String,
    val money: String = ""
) {
    fun toPayloadMap(): Map<String, Any> = mapOf(
        "name" to name,
        "money" to money
    )
}
