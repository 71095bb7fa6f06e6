/*
 * Holds a user id, a type string and an id, each with a default value.
 */
package cn.valrorio.common.models

data class CheckVipStatus2Params(
        var userId: Long = 0,
        var type: String = "",
        var id: Long = 0
)
