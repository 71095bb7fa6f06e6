/*
 * Pairs an AskoffInfo with a groupId and a valid flag defaulting to true.
 */
package cn.valrorio.book.pages.book.attendance.askoff.approval

data class AskoffRouteState(
    val askoff: AskoffInfo = AskoffInfo(),
    val groupId: Long = 0,
    val valid: Boolean = true
)
