/*
 * Name, user id and portrait of the person selected for a deposit.
 */
package cn.valrorio.book.pages.book.car.create.components

internal data class DepositPersonState(
    val name: String = "", val userId: Long = 0, val portrait: String = ""
)
