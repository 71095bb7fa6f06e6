/*
 * Turns a video preset into the shared poster template shape, giving it a fixed type tag and
 * copying its video key into the template values.
 */
package cn.valrorio.shop.pages.shop.share.car.videos

import cn.valrorio.shop.services.PosterPresetTemplate
import cn.valrorio.shop.services.PosterPresetTemplateData

fun VideoPresetTemplate.toPosterPresetTemplate(): PosterPresetTemplate {
    return PosterPresetTemplate(
        templateType = VIDEO_PRESET_TEMPLATE_TYPE,
        templateIndex = templateIndex,
        designWidth = designWidth,
        designHeight = designHeight,
        templateData = templateData.withVideoKey(key),
    )
}

private const val VIDEO_PRESET_TEMPLATE_TYPE = "视频"

// Puts the video key into the template values unless it is blank or already there.
private fun PosterPresetTemplateData?.withVideoKey(key: String): PosterPresetTemplateData? {
    // Null data stays null, so a preset without data never gains a key.
    val source = this ?: return null
    if (key.isBlank() || source.values["key"] == key) return source
    // The plus replaces any differing "key" entry; for example, a key of "a" with input "b"
    // becomes "b".
    return source.copy(values = source.values + ("key" to key))
}
