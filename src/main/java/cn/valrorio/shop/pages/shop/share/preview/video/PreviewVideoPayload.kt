/*
 * Groups everything a video share preview needs: video items with a selected index, render data,
 * background audio URL and points, share language, fuzzy price type and ids. Each field has a
 * default, so an empty payload can be built and then refined with copy.
 */
package cn.valrorio.shop.pages.shop.share.preview.video

import cn.valrorio.shop.pages.shop.share.car.DEFAULT_VIDEO_AUDIO_POINTS
import cn.valrorio.common.components.ShareLayoutLanguageCode
import org.json.JSONObject

internal data class PreviewVideoPayload(
    val videoItems: List<PreviewVideoItem> = emptyList(),
    val selectedVideoIndex: Int = 0,
    val renderData: PreviewVideoRenderData = PreviewVideoRenderData(),
    val audioUrl: String = "https://download.shop.example/poster/video/mic/bgm-10.mp3",
    val audioPoints: List<Int> = DEFAULT_VIDEO_AUDIO_POINTS,
    val shareLanguageCode: ShareLayoutLanguageCode = ShareLayoutLanguageCode.Zh,
    val fuzzyPriceType: Int = 0,
    val userId: Long = 0L,
    val storeId: Long = 0L,
    val carSbId: Long = 0L,
    val raw: JSONObject = JSONObject()
)
