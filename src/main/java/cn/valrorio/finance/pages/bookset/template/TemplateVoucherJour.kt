/*
 * Immutable row data for one template voucher line; every field defaults to empty text, an empty
 * list or false, so callers may set only some fields.
 */
package cn.valrorio.finance.pages.bookset.template

internal data class TemplateVoucherJour(
    val summary: String = "",
    val code: String = "",
    val subject: String = "",
    val jie: String = "",
    val dai: String = "",
    val ac: List<Map<String, Any?>> = emptyList(),
    val ignore: List<String> = emptyList(),
    /**  true: 操作借方, false: 操作贷方 */
    val isJie: Boolean = false,
)
