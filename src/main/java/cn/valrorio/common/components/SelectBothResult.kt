package cn.valrorio.common.components

/**
 * 获取的结果数据格式
 */
data class SelectBothResult(
    val date: String = "",
    val value: String = "",
    val label: String = "",
    val emitValue: String = value,
    val displayValue: String = value,
)
