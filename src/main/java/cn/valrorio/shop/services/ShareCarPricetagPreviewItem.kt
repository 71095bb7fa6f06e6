package cn.valrorio.shop.services

/**
 * 价签预览数据项
 */
data class ShareCarPricetagPreviewItem(
    val id: Int = 0,
    val templateType: String = "",
    val templateIndex: Int = 0,
    val designWidth: Int = 750,
    val designHeight: Int = 1060,
    val templateData: PosterPresetTemplateData? = null,
    val imageUrl: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val fuzzyIndex: Int = 0,
    val fuzzyQr: String = "",
    val showShoufu: Boolean = false,
    val showImg: Boolean = false,
    val showConfig: Boolean = false,
    val showCustomText: Boolean = false,
    val customText: String = "",
    val imageSelections: List<ShareCarImageSelection>? = null,
    val configSelections: List<ShareCarConfigSelection>? = null
)
