/*
 * An immutable value describing one poster template: its type, index, design canvas, preset data,
 * image, display flags and text.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import cn.valrorio.shop.services.PosterPresetTemplateData

/**
 * Every property has a default, so it can be built with no arguments; the canvas defaults to 750
 * by 1334.
 */
data class PreviewDownloadTemplateItem(
    val id: Int = 0,
    val templateType: String = "",
    val templateIndex: Int = 0,
    val designWidth: Int = 750,
    val designHeight: Int = 1334,
    val templateData: PosterPresetTemplateData? = null,
    val imageUrl: String = "",
    val width: Int = 0,
    val height: Int = 220,
    val showShoufu: Boolean = false,
    val showConfig: Boolean = false,
    val showImg: Boolean = false,
    val showCustomText: Boolean = false,
    val customText: String = "",
    val fuzzyIndex: Int = 0,
    val fuzzyQr: String = "",
)
