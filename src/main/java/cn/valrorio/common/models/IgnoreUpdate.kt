/*
 * Pairs a user id with an ignore string, defaulting to 0L and "".
 */
package cn.valrorio.common.models

data class IgnoreUpdate(
    var userId: Long = 0L,
    var ignore: String = ""
)
