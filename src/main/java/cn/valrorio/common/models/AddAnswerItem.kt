package cn.valrorio.common.models

/**
 * 回答内参数（内容对象）
 */
data class AddAnswerItem(
    var content: String = "",
    var imgList: List<String> = emptyList()
)
