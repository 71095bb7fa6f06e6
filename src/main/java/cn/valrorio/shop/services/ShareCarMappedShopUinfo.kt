/*
 * Holds a user's portrait url, nickname and phone, each defaulted so an instance builds without
 * arguments.
 */
package cn.valrorio.shop.services

data class ShareCarMappedShopUinfo(
    val portraitUrl: String = "https://www.vendor.example/common/bg/46aeda5af72f44ba818423c6cb54799a.png",
    val nickname: String = "",
    val phone: String = "",
)
