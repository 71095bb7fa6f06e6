/*
 * Holds a person's account, name, phone, ID card, contract phone and end time as strings, empty by
 * default.
 */
package cn.valrorio.book.pages.book.contract.setting.info.personal_result

data class PersonalAuthInfo(
    val accountId: String = "",
    val name: String = "",
    val phone: String = "",
    val idcard: String = "",
    val contractPhone: String = "",
    val endTime: String = ""
)
