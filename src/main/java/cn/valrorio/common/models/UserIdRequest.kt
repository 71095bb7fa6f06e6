package cn.valrorio.common.models

/**
 * 基础请求类
 */
open class UserIdRequest(
    open var userId: Long = 0L
)
