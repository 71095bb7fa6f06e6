/*
 * Plain value holder; money defaults to "99", the other fields to empty strings.
 */
package cn.valrorio.user.pages.user.corp.auth

internal data class CompanyAuthItem(
    val companyId: String = "",
    val money: String = "99",
    val status: String = "",
    val endTime: String = "",
    val name: String = ""
)
