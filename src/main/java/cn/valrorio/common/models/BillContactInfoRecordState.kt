/*
 * Mutable pairing of userId and phone, starting as 0 and empty.
 */
package cn.valrorio.common.models

data class BillContactInfoRecordState (
        var userId:Long = 0L,
        var phone:String = "",
)
