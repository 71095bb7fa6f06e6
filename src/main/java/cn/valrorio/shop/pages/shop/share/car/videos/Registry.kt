/*
 * Collects the three video presets into one fixed-order list, and exposes that list through a
 * getter that keeps its own name when called from Java.
 */
package cn.valrorio.shop.pages.shop.share.car.videos

import cn.valrorio.shop.pages.shop.share.car.videos.video.VIDEO_1
import cn.valrorio.shop.pages.shop.share.car.videos.video.VIDEO_2
import cn.valrorio.shop.pages.shop.share.car.videos.video.VIDEO_3
import cn.valrorio.shop.services.PosterPresetTemplate

val videoPresetTemplates: List<PosterPresetTemplate> = listOf(
    VIDEO_1,
    VIDEO_2,
    VIDEO_3
)

/**
 * The getter hands back the same list object each call rather than building a new one.
 */
@JvmName("getVideoPresetTemplatesCall")
fun getVideoPresetTemplates(): List<PosterPresetTemplate> = videoPresetTemplates
