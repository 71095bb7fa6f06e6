package cn.valrorio.shop.pages.shop.manage.contacts.books

/**
 * 商家账本列表项
 * book_role 权限标记：
 *   "管理员"   -> 有权限
 *   "合伙人"   -> 有权限
 *   其他       -> 仅在 managerRole 为 true 时有权限
 */
internal data class BookListItem(
    val bookId: Long = 0,
    val bookName: String = "",
    val bookRole: String = "",
    val managerRole: Boolean = false,
    /** 角色分组名称 */
    val roleName: String = "",
    val contacts: List<BookContact> = emptyList()  // 该账本下的联系人
) {
    /** 管理权限：managerRole 为 true，或 bookRole 为 "管理员" / "合伙人" */
    val hasPermission: Boolean
        get() = managerRole || bookRole == "管理员" || bookRole == "合伙人"
}
