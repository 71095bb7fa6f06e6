/*
 * Holds the store name and display nickname, both defaulting to empty.
 */
package cn.valrorio.shop.pages.shop.manage.setting

private data class SettingNameState(
    val storeName: String = "",
    val displayNickname: String = "",
)
