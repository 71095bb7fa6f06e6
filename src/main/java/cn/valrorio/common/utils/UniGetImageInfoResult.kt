package cn.valrorio.common.utils

/**
 * 获取图片信息成功回调参数
 */
data class UniGetImageInfoResult(
    /** 宽度 */
    val width: Int = 0,

    /** 高度 */
    val height: Int = 0,

    /** 图片路径 */
    val path: String = "",

    /** 图片类型 */
    val type: String = "",

    /** 拍摄方向 */
    val orientation: String = "up"
)
