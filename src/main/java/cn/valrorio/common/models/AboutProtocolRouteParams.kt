package cn.valrorio.common.models

/**
 * 协议详情（协议页导航类型）内参数（系统）
 */
data class AboutProtocolRouteParams(
    var index: String = ""
)
