package cn.valrorio.common.models

/**
 * 图片项
 */
data class ImageItem(
    var sortIndex: Int = 0,
    var type: Int = 0,
    var url: String = "",
    var remarks: String = ""
)
