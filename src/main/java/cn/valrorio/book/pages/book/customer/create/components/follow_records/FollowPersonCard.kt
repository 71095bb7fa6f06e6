/*
 * Holds a person's name, portrait, phone and creation time as strings, each with a default.
 */
package cn.valrorio.book.pages.book.customer.create.components.follow_records

data class FollowPersonCard(
    val name: String = "",
    val portrait: String = "",
    val phone: String = "",
    val createTime: String = ""
)
