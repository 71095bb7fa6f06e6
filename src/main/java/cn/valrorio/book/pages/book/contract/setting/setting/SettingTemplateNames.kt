/*
 * Holds the two default display names for the other-contract templates.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

data class SettingTemplateNames(
    val otherContract1: String = "其他合同1",
    val otherContract2: String = "其他合同2"
)
