/*
 * Holds a follow person's user id, name and portrait, with zero and empty-string defaults.
 */
package cn.valrorio.book.pages.book.customer.follow_person

data class FollowPersonLite(
    val userId: Long = 0,
    val name: String = "",
    val portrait: String = "",
)
