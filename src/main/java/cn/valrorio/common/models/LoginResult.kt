/*
 * Pairs user info with a session id and token, each defaulting to empty.
 */
package cn.valrorio.common.models

data class LoginResult(
    var user: UserInfo = UserInfo(),
    var sessionId: String = "",
    var token: String = "",
)
