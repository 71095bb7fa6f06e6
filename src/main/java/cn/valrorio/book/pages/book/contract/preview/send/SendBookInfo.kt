/*
 * Book id, role, contract-management flag and owner, each with a default value.
 */
package cn.valrorio.book.pages.book.contract.preview.send

internal data class SendBookInfo(
    val bookId: Long = 0,
    val bookRole: String = "",
    val manageContract: Boolean = false,
    val owner: SendBookOwner = SendBookOwner()
)
