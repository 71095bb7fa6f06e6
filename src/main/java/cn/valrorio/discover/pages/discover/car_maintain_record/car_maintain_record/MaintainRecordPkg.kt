/*
 * Pairs a bookId with a count; both default to zero.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

data class MaintainRecordPkg(
    val bookId: Long =0,
    val count: Int =0
)
