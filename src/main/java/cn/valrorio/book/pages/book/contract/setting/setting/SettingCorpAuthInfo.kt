/*
 * Carries one corporate authentication record: a numeric status with its reason, company details,
 * document fields, an end time and ids, each with a default.
 */
package cn.valrorio.book.pages.book.contract.setting.setting

internal data class SettingCorpAuthInfo(
    val status: Int = 0,
    val reason: String = "",
    val name: String = "",
    val registerNumber: String = "",
    val legalPerson: String = "",
    val phone: String = "",
    val businessLicense: String = "",
    val seal: String = "",
    val shop: String = "",
    val endTime: String = "",
    val userId: Long = 0L,
    val corpId: Long = 0L,
    val corpName: String = ""
)
