/*
 * Pairs a user id with a nickname, defaulting to zero and empty.
 */
package cn.valrorio.common.models

data class ModifyNicknameParams(
    var userId: Long = 0,
    var nickname: String = ""
)
