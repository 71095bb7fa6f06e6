/*
 * Mutable data class of account, tax and contact strings, each defaulting to empty.
 */
package cn.valrorio.common.models

data class BooksetAccount(
    var taxNum: String = "",
    var taxPwd: String = "",
    var address: String = "",
    var name: String = "",
    var phone: String = "",
    var pwd: String = "",
)
