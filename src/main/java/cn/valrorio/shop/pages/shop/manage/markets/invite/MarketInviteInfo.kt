/*
 * File-private immutable invite details whose defaults supply a fixed store name and portrait URL
 * when none is passed.
 */
package cn.valrorio.shop.pages.shop.manage.markets.invite

private data class MarketInviteInfo(
    val name: String = "",
    val storeId: Long = 0,
    val storeName: String = "我的市场",
    val storePortrait: String = "https://cdn.example/app/46aeda5af72f44ba818423c6cb54799a.png",
    val number: String = "",
)
