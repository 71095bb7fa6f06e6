package cn.valrorio.shop.pages.shop.car.details.components.info

/**
 * 基础信息行配置
 */
internal data class BasicInfoRow(
    val label: String,
    val value: String,
    val highlight: Boolean = false,
    val ghost: Boolean = false,
    val labelWidth: Float = 57.5f,
    val valueMarginLeft: Float = 5.0f
)
