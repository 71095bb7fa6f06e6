/*
 * Permission state of a contact's book. Root and add-member rights are derived from the role and
 * flags, and only the raw fields go into the route map.
 */
package cn.valrorio.book.pages.book.manage.contacts.contacts

data class ContactBookState(
    val bookId: Long = 0L,
    val bookRole: String = "",
    val managerRole: Boolean = false,
    val addMember: Boolean = false,
    val getDoc: Boolean = false,
    val modifyDoc: Boolean = false,
    val bookType: String = ""
) {
    val isOverview: Boolean get() = bookType == "总览账本"
    /**
     * Either the role string or the managerRole flag grants root.
     */
    val isRoot: Boolean get() = bookRole == "管理员" || managerRole
    /**
     * Root implies this, so managerRole=true with addMember=false still yields true.
     */
    val canAddMember: Boolean get() = isRoot || addMember

    /**
     * 把联系人所属账本的权限状态编码成路由入参。
     */
    fun toRouteMap(): Map<String, Any> = mapOf(
        "bookId" to bookId,
        "bookRole" to bookRole,
        "managerRole" to managerRole,
        "addMember" to addMember,
        "getDoc" to getDoc,
        "modifyDoc" to modifyDoc,
        "bookType" to bookType
    )
}
