/*
 * Holds a user id, phone number and code, all defaulting to zero or empty.
 */
package cn.valrorio.common.models

data class ModifyPhoneParams(
    var userId: Long = 0,
    var phone: String = "",
    var code: String = "",
)
