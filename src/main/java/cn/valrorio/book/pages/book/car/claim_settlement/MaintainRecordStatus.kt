/*
 * Status code, tip text and book id of a maintain record.
 */
package cn.valrorio.book.pages.book.car.claim_settlement

data class MaintainRecordStatus(
    val status: Int = 0,
    val tip: String = "",
    val bookId: Long = 0L
)
