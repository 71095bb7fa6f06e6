/*
 * Pairs a boolean status, false by default, with a session id string.
 */
package cn.valrorio.common.models

data class SessionInfo(
    var status: Boolean = false,
    var sessionId: String = ""
)
