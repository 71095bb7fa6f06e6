/*
 * Bundles a confirmed filter type, value and selected persons, all defaulting empty.
 */
package cn.valrorio.finance.pages.bookset.stat.vouchers_book.components.items

internal data class FilterConfirmPayload(
    val type: String = "",
    val value: String = "",
    val persons: List<PersonSelected> = emptyList()
)
