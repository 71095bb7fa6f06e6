package cn.valrorio.discover.pages.discover.wholesale.details

// 批发 "基本信息" 每一行的展示配置: label 列宽、value 与 label 间距及多行标记。
data class WholesaleBasicInfoRow(
    val label: String,
    val value: String,
    val highlight: Boolean = false,
    val ghost: Boolean = false,
    val labelWidth: Float = 57.5f,
    val valueMarginLeft: Float = 5f,
    val multiline: Boolean = false,
)
