package cn.valrorio.common.services

/**
 * Socket 层统一响应实体。
 */
data class SocketApiResponse<T>(
    val status: Int = 0,
    val code: Int = 0,
    val msg: String = "",
    val data: T? = null,
)
