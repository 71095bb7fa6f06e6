/*
 * Holds a status code, a tip text and a book id.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

/**
 * Every field has a default, so no argument is required.
 */
data class MaintainRecordStatus(
    val status: Int = 0,
    val tip: String = "",
    val bookId: Long = 0,
)
