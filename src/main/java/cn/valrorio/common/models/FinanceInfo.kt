/*
 * Holds one record of text fields with numeric id, status and orderId, each defaulting to zero or
 * empty.
 */
package cn.valrorio.common.models

data class FinanceInfo (
    var id: Long = 0,
    var status: Int = 0,
    var name: String = "",
    var registerNumber: String = "",
    var capital: String = "",
    var address: String = "",
    var legalPerson: String = "",
    var taxType: String = "",
    var endTime: String = "",
    var orderId: Long = 0,
)
