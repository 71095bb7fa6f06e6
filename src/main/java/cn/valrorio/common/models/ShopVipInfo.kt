/*
 * Holds one VIP record of text and numeric fields, each defaulting to empty or zero.
 */
package cn.valrorio.common.models

/**
 * permission is typed Any?, so callers must check its runtime type before using it.
 */
data class ShopVipInfo(
    val vid: String = "",
    val vipDays: Int = 0,
    val vinCount: Int = 0,
    val startTime: String = "",
    val endTime: String = "",
    val body: String = "",
    val status: String = "",
    val icon: String = "",
    val permission: Any? = null,
    val id: Int = 0,
    val nextVip: String = "",
)
