package cn.valrorio.common.components

/**
 * SelectBoth·open 中可用的参数
 */
data class SelectBothOpenParams(
    val value: String = "",
    val tip: String = "",

    val options: List<Any> = emptyList(),

    val leftOptions: List<Any> = emptyList(),
    val rightOptions: List<Any> = emptyList(),

    // 左右边框，中间显示分隔符
    val separator: String = ":",
)
