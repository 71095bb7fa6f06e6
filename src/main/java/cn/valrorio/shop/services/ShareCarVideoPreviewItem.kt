/*
 * Describes one preview item, with a design size of 750 by 1500 by default and templateData
 * allowed to be null.
 */
package cn.valrorio.shop.services

data class ShareCarVideoPreviewItem(
    val id: Int = 0,
    val templateIndex: Int = 0,
    val designWidth: Int = 750,
    val designHeight: Int = 1500,
    val templateData: PosterPresetTemplateData? = null,
    val imageUrl: String = "",
    val width: Int = 0,
    val height: Int = 0,
)
