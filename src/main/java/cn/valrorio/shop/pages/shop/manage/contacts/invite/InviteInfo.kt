package cn.valrorio.shop.pages.shop.manage.contacts.invite

/**
 * Defaults let an invite be built before any store data arrives; storeId 0 means no store has been
 * loaded yet.
 */
data class InviteInfo(
    val name: String = "",
    val storeId: Long = 0L,
    val storeName: String = "我的店铺",
    val storePortrait: String = "https://cdn.example/app/46aeda5af72f44ba818423c6cb54799a.png",
    val owner: String = "",
    val number: String = "",
)
