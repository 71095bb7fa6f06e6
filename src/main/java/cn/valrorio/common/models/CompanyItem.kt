/*
 * Holds five string fields for one item, each defaulting to an empty string.
 */
package cn.valrorio.common.models

data class CompanyItem(
    var companyId: String = "",
    var money: String = "",
    var status: String = "",
    var endTime: String = "",
    var name: String = ""
)
