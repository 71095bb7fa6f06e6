package cn.valrorio.common.pages.common.protocol

/**
 * 页面参数
 */
internal data class CommonProtocolPageParams(
    val index: Int = -1,
    val url: String = "",
    val title: String = ""
)
