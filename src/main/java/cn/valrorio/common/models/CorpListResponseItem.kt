/*
 * Holds one item of a list response as mutable fields, each defaulting to zero or an empty string
 * so it can be built without arguments.
 */
package cn.valrorio.common.models

/**
 * Equality, hashCode and copy cover all sixteen properties, and dates and capital stay unparsed
 * strings.
 */
data class CorpListResponseItem(
    var id: Long = 0,
    var status: Int = 0,
    var businessLicense: String = "",
    var name: String = "",
    var registerNumber: String = "",
    var type: String = "",
    var establishDate: String = "",
    var validPeriod: String = "",
    var capital: String = "",
    var legalPersonIdcardZm: String = "",
    var legalPersonIdcardFm: String = "",
    var legalPersonAuth: Int = 0,
    var legalPerson: String = "",
    var shop: String = "",
    var reason: String = "",
    var endTime: String = ""
)
