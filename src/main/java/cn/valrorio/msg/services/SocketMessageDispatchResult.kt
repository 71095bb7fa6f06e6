package cn.valrorio.msg.services

/** socket 消息的分发结果。 */
data class SocketMessageDispatchResult(
    val messageType: String = "",
    val isHeartBeat: Boolean = false,
    val isChatMessage: Boolean = false,
)
