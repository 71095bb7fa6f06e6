package cn.valrorio.common.models

/**
 * 车主认证内参数（用户自定）
 */
data class AccountOwnerVipRouteParams(
    var up: Int = 0,
    var vip: String = "",
    var target: Int = 0,
)
