/*
 * Immutable record of one list item, holding numeric ids, string codes and texts, an amount and
 * several flags.
 */
package cn.valrorio.book.pages.book.fapiao.select

/**
 * Every property has a default, so callers may name only some fields; isTax alone defaults to
 * true, and raw defaults to an empty map, never null.
 */
data class SelectListFapiaoItem(
    val id: Long = 0L,
    val type: Int = 0,
    val iType: String = "",
    val iNo: String = "",
    val iCode: String = "",
    val controlCode: String = "",
    val invoice: String = "",
    val pdf: String = "",
    val amount: Double = 0.0,
    val isInvalid: Boolean = false,
    val redId: Long = 0L,
    val originalId: Long = 0L,
    val originalNo: String = "",
    val sName: String = "",
    val sCode: String = "",
    val sAddress: String = "",
    val sPhone: String = "",
    val makeName: String = "",
    val makeTime: String = "",
    val isTax: Boolean = true,
    val name: String = "",
    val raw: Map<String, Any> = emptyMap()
)
