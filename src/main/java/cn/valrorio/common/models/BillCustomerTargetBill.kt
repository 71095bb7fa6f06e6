/*
 * Wraps a single Long that defaults to zero, with data-class value equality.
 */
package cn.valrorio.common.models

data class BillCustomerTargetBill(
    val billId: Long = 0
)
