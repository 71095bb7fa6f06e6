/*
 * Carries the follow-person route's arguments: the book id and its permissions, the customer,
 * action and target labels, a callback id and a return step count. With its defaults, valid is
 * false.
 */
package cn.valrorio.book.pages.book.customer.follow_person

internal data class FollowPersonRouteState(
    val bookId: Long = 0,
    val bookRole: String = "",
    val bookGetCustomer: Boolean = false,
    val bookCustomerDel: Boolean = false,
    val customer: FollowPersonCustomer = FollowPersonCustomer(),
    val actionType: String = "移动",
    val targetType: String = "跟进人",
    val callbackId: String = "",
    val returnBackSteps: Int = 0,
    val valid: Boolean = false,
)
