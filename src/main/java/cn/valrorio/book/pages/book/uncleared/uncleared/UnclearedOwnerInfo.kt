/*
 * Phone and user id pair; both default, so arguments are optional.
 */
package cn.valrorio.book.pages.book.uncleared.uncleared

internal data class UnclearedOwnerInfo(
    val phone: String = "",
    val userId: Long = 0L,
)
