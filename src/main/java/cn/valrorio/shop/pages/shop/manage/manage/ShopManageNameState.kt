/*
 * File-private holder of the shop name and owner text fields, each with a default, so it is
 * visible only inside this file.
 */
package cn.valrorio.shop.pages.shop.manage.manage

private data class ShopManageNameState(
    // 店铺名称。
    val storeName: String = "",
    // 店主昵称。
    val ownerNickname: String = "",
    // 店主手机号。
    val ownerPhone: String = "",
    // 展示用昵称。
    val displayNickname: String = "",
)
