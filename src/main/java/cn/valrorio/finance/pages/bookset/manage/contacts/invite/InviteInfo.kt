package cn.valrorio.finance.pages.bookset.manage.contacts.invite

/**
 * 邀请页账套展示数据。
 */
internal data class InviteInfo(
    val name: String = "",
    val bookset: String = "默认账套"
)
