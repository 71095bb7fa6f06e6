/*
 * Holds personal authentication details as strings, each with a default, so it builds without
 * arguments.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

data class SettingPersonalAuthInfo(
    val accountId: String = "",
    val name: String = "",
    val phone: String = "",
    val idcard: String = "",
    val contractPhone: String = "",
    val endTime: String = ""
)
