package cn.valrorio.common.utils

/**
 * A blank tempFilePath means nothing was signed.
 */
data class UniChooseSignetResult(
    /** 签名图片的本地路径 */
    val tempFilePath: String = "",
    val errMsg: String = "",
)
