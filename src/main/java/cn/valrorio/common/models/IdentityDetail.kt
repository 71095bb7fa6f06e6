/*
 * Mutable holder for identity fields, each defaulting to an empty string.
 */
package cn.valrorio.common.models

data class IdentityDetail(
    var phone: String = "",
    var signature: String = "",
    var idcard: String = "",
    var sex: String = "",
    var name: String = "",
    var endTime: String = ""
)
