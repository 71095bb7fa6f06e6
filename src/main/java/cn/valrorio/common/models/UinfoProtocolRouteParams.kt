package cn.valrorio.common.models

/**
 * Route params for uinfo/protocol page
 */
data class UinfoProtocolRouteParams(
    var index: Int = 0
)
