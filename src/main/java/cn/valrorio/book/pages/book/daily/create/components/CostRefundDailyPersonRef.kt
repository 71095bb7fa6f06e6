/*
 * Holds a person's name, user id and portrait; every field defaults, so the bill detail can build
 * it empty.
 */
package cn.valrorio.book.pages.book.daily.create.components

data class CostRefundDailyPersonRef(
    val name: String = "",
    val userId: Long = 0,
    val portrait: String = "",
)
