/*
 * Holds one ranking row, with zero or empty defaults for any value left unset.
 */
package cn.valrorio.shop.services

data class PopularizeRanklistItem(
    val rank: Int = 0,          // "rank"
    val userId: Long = 0L,      // "userId"
    val nickname: String = "",
    val myPersonTime: Int = 0,  // "myPersonTime"
    val per: String = ""        // "per"
)
