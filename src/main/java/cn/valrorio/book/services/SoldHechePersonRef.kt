/*
 * Holds a person's name, user id and portrait, which default to empty strings and zero.
 */
package cn.valrorio.book.services

data class SoldHechePersonRef(
    val name: String = "",
    val userId: Long = 0,
    val portrait: String = "",
)
