/*
 * Bill selection state with defaults; a default instance has valid false, zero target ids and no
 * selected ids.
 */
package cn.valrorio.book.pages.book.customer.muti_bills

data class MutiBillsRouteState(
    val targetType: String = "账本",
    val targetId: Long = 0L,
    val targetCarId: Long = 0L,
    val routeType: String = "",
    val callbackId: String = "",
    val selectedIds: Set<Long> = emptySet(),
    val valid: Boolean = false
)
