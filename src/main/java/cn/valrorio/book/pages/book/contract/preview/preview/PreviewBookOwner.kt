/*
 * Immutable owner id and phone pair nested inside PreviewBookInfo; both fields have defaults.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

internal data class PreviewBookOwner(
    val userId: Long = 0L,
    val phone: String = "",
)
