package cn.valrorio.shop.pages.shop.manage.contacts.books

// 联系人目标用户信息
internal data class ContactTargetInfo(
    val userId: Long = 0,
    val phone: String = "",
    val name: String = "",
    val nickname: String = "",
    val portrait: String = "",
    val roleName: String = "",
    val role: String = "",
)
