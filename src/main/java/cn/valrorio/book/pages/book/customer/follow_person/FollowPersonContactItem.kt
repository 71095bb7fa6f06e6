/*
 * Contact data for one follow person entry, with empty or zero defaults.
 */
package cn.valrorio.book.pages.book.customer.follow_person

data class FollowPersonContactItem(
    val userId: Long = 0L,
    val name: String = "",
    val portrait: String = "",
    val phone: String = ""
)
