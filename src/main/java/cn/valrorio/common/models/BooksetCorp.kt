/*
 * Data holder of eight string fields, each defaulting to empty, with generated equality and copy.
 */
package cn.valrorio.common.models

data class BooksetCorp(
    var code: String = "",
    var legalPerson: String = "",
    var legalPhone: String = "",
    var person: String = "",
    var phone: String = "",
    var address: String = "",
    var email: String = "",
    var number: String = ""
)
