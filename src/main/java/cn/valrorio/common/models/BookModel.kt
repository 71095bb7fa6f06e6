/*
 * Turns a book's stored role and its manager flag into the label shown for that role.
 */
package cn.valrorio.common.models

object BookModel {

    fun getRoleName(book: Book): String {
        // Partners are split on managerRole, and any role not listed gives an empty string.
        return if (book.bookRole == "管理员") {
            "账本创建人"
        } else if (book.bookRole == "合伙人" && book.managerRole) {
            "账本管理员"
        } else if (book.bookRole == "合伙人" && !book.managerRole) {
            "账本合伙人"
        } else if (book.bookRole == "核心员工") {
            "员工一组"
        } else if (book.bookRole == "员工") {
            "员工二组"
        } else {
            ""
        }
    }
}
