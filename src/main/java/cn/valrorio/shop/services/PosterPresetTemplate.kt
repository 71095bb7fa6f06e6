package cn.valrorio.shop.services

/**
 * 海报预置模板信息项
 */
data class PosterPresetTemplate(
    val templateType: String = "",         // 模板类型
    val templateIndex: Int = 0,            // 模板索引，如 0
    val designWidth: Int = 750,            // 设计稿宽度，如 750
    val designHeight: Int = 1334,          // 设计稿高度，如 1334
    val templateData: PosterPresetTemplateData? = null, // 模板详细数据
    val showShoufu: Boolean = false,       // 是否显示收付款
    val showConfig: Boolean = false,       // 是否显示配置信息
    val showImg: Boolean = false,          // 是否显示图片
    val showCustomText: Boolean = false    // 是否显示自定义文字
)
