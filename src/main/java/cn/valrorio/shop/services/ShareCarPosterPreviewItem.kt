/*
 * Describes one poster preview: its template, a design size that defaults to 750 by 1334, optional
 * template data and an image.
 */
package cn.valrorio.shop.services

data class ShareCarPosterPreviewItem(
    val id: Int = 0,
    val templateType: String = "",
    val templateIndex: Int = 0,
    val designWidth: Int = 750,
    val designHeight: Int = 1334,
    val templateData: PosterPresetTemplateData? = null,
    val imageUrl: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val showShoufu: Boolean = false,
    val showConfig: Boolean = false,
    val fuzzyIndex: Int = 0,
    val fuzzyQr: String = "",
)
