/*
 * Mutable holder of an owner's phone, nickname, vip and user id.
 */
package cn.valrorio.common.models

data class OwnerInfo(
        var phone: String = "",
        var nickname: String = "",
        var vip: String = "",
        var userId: Long = 0L
)
