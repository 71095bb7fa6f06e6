package cn.valrorio.common.models

/**
 * 图片列表结构
 */
data class ImageList(
        var list: List<ImageItem> = listOf(),
        var first: String = ""
)
