/*
 * Wraps a single user id, which is 0 when none is given.
 */
package cn.valrorio.discover.pages.discover.wholesale.published.components.item

data class WholesaleOrderUser(
    val userId: Long = 0,
)
