package cn.valrorio.common.pages.common.signature

/**
 * 页面参数
 */
internal data class SignatureParams(
    val event: String = ""
)
