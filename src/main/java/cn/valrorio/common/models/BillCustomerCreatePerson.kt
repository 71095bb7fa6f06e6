/*
 * Immutable person record of userId, phone, name and portrait, defaulting to 0 or empty.
 */
package cn.valrorio.common.models

data class BillCustomerCreatePerson(
    val userId:Long = 0,
    val phone:String = "",
    val name:String = "",
    val portrait:String = ""
)
