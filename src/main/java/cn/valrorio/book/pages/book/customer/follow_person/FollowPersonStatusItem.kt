package cn.valrorio.book.pages.book.customer.follow_person

/**
 * One status a customer can be moved to: a tab of the customer list, by its name and the customer
 * type it lists.
 */
internal data class FollowPersonStatusItem(
    val name: String,
    val type: String,
)
