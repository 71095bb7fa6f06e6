package cn.valrorio.common.components

/**
 * 定义预期的单个选项的格式
 * 通过label属性可以获取实际展示的中文
 * 通过value属性可以获取实际的这个选择器的值
 */
data class SelectBothOptionInputItem(
    val label: String,
    val value: Any = "",
)
