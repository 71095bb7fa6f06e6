/*
 * Identifies a user by a numeric userId, which is 0 when not given.
 */
package cn.valrorio.discover.pages.discover.wholesale.wholesale.components.item

data class WholesaleOrderUser(
    val userId: Long = 0,
)
