/*
 * Immutable value holding one customer's follow-up record; every field has a default, so
 * FollowPersonCustomer() builds an empty record.
 */
package cn.valrorio.book.pages.book.customer.follow_person

data class FollowPersonCustomer(
    val id: Long = 0,
    val type: String="my",
    val followPersonId: Long=0,
    val followPerson: FollowPersonLite= FollowPersonLite(),
    val delApprove: Int=0,
    val failApprove: Int=0,
    val lostReason:String="",
    val lostSummary:String=""
)
