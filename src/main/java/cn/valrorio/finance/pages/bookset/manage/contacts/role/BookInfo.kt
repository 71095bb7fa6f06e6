package cn.valrorio.finance.pages.bookset.manage.contacts.role

/**
 * 当前编辑用户在账簿中的角色快照。
 */
internal data class BookInfo(
    val bookId: Long = 0L,
    val bookRole: String = ""
)
