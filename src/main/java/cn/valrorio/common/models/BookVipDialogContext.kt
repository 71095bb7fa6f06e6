/*
 * Carries a book's id, name, role, manager flag and owner contact details.
 */
package cn.valrorio.common.models

data class BookVipDialogContext(
    var bookId: Long = 0,
    var bookName: String = "",
    var bookRole: String = "",
    var managerRole: Boolean = false,
    var ownerUserId: Long = 0,
    var ownerPhone: String = ""
)
