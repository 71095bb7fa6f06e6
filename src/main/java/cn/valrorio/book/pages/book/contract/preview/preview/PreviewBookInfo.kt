/*
 * Immutable book summary with id, role, contract-management flag, nested owner and update
 * timestamp; each field has a default, and owner defaults to a new PreviewBookOwner.
 */
package cn.valrorio.book.pages.book.contract.preview.preview

internal data class PreviewBookInfo(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val manageContract: Boolean = false,
    val owner: PreviewBookOwner = PreviewBookOwner(),
    val updateTs: Long = 0L,
)
