package cn.valrorio.common.components

/**
 * 顶部快捷选项（每个选项一个 TAB，点击即直接确认并关闭）
 */
data class LabelPickerQuickOption(
	val label: String,
	val value: String? = null,
	val subLabel: String? = null,
)
