/*
 * Groups five read-only payment strings, and each defaults to empty when it is not supplied.
 */
package cn.valrorio.common.models

data class SaleType(
    val money: String = "",
    val downPayment: String = "",
    val monthlyMoney: String = "",
    val type: String = "",
    val loanCompany: String = ""
)
