/*
 * Immutable data class of eight values whose defaults are empty strings, zero and false.
 */
package cn.valrorio.payment.pages.payment.vip

internal data class VipPageRouteFlags(
    val from: String = "",
    val target: Long = 0L,
    val targetId: Long = 0L,
    val vid: String = "",
    val up: Boolean = false,
    val dy: Boolean = false,
    val ks: Boolean = false,
    val id: Boolean = false,
)
