package cn.valrorio.common.models

/**
 * 初始化直播权限返回结构
 */
data class InitZhiboAuthResponse(
    var data: List<ZhiboItem> = listOf()
)
