/*
 * Holds a superior user's ID, portrait link, nickname and phone, each defaulting to zero or empty.
 */
package cn.valrorio.shop.pages.shop.car.details.components.setting

data class SettingFromPerson(
    val userId: Long = 0L,  // 上级ID
    val portraitUrl: String = "", // 上级头像
    val nickname: String = "",  // 上级昵称
    val phone: String = ""
)
