/*
 * Holds an authority route's state as read-only values, each with a default, so an empty instance
 * is valid and copy() derives new states.
 */
package cn.valrorio.book.pages.book.car.authority

data class AuthorityRouteState(
    val type: String = "设置",
    val carSystem: String = "",
    val isAssess: Boolean = false,
    val billId: Long = 0L,
    val book: Map<String, Any?> = emptyMap(),
    val billData: Map<String, Any?>? = null,
    val closed: Boolean = false,
    val target: Map<String, Any?>? = null,
    val overviewAuthOverride: Boolean? = null
)
