package cn.valrorio.book.pages.book.customer.customer.components.fail

/**
 * 战败页联系人展示信息。
 *
 * @param userId 用户 id。
 * @param name 联系人显示名称。
 * @param portrait 头像地址。
 */
data class FailPersonInfo(
    val userId: Long = 0L,
    val name: String = "全部",
    val portrait: String = ""
)
