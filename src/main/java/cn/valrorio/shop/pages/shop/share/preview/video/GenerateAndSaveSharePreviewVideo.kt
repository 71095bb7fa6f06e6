package cn.valrorio.shop.pages.shop.share.preview.video

import android.content.Context
import cn.valrorio.common.pages.common.video.saveVideoToAlbum
import cn.valrorio.common.services.ffmpegService
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val previewVideoLogger = Logger("SharePreviewVideo")

/**
 * Makes the share video of the selected template from the share-car page's preview payload and saves it
 * to the album: the template's image, then the car's images, each held for its audio point (ms) over the
 * payload's music. False when no frame could be made or the album save fails.
 */
internal suspend fun generateAndSaveSharePreviewVideo(context: Context, input: JSONObject): Boolean {
    val payload = previewVideoPayloadOf(input)
    val item = payload.videoItems.getOrNull(payload.selectedVideoIndex)
    val frames = listOfNotNull(item?.imageUrl?.takeIf { it.isNotBlank() }) + payload.renderData.imageUrls
    val result = ffmpegService.generateImageSequenceVideo(context, frames, payload.audioPoints, payload.audioUrl)
    if (!result.success) {
        previewVideoLogger.warn("[SharePreviewVideo] generate failed", result.message)
        return false
    }
    return withContext(Dispatchers.IO) { saveVideoToAlbum(context, result.filePath) }
}

internal fun previewVideoPayloadOf(input: JSONObject): PreviewVideoPayload {
    val items = input.optJSONArray("videoItems") ?: JSONArray()
    val renderData = input.optJSONObject("renderData") ?: JSONObject()
    val images = renderData.optJSONArray("imgList") ?: JSONArray()
    val points = input.optJSONArray("audioPoints") ?: JSONArray()
    return PreviewVideoPayload(
        videoItems = (0 until items.length()).mapNotNull { items.optJSONObject(it) }.map { item ->
            PreviewVideoItem(imageUrl = item.optString("imageUrl"), raw = item)
        },
        selectedVideoIndex = input.optInt("selectedVideoIndex"),
        renderData = PreviewVideoRenderData(
            imageUrls = (0 until images.length()).map { images.optString(it) }.filter { it.isNotBlank() },
            raw = renderData
        ),
        audioUrl = input.optString("audioUrl").ifBlank { PreviewVideoPayload().audioUrl },
        audioPoints = (0 until points.length()).map { points.optInt(it) }.ifEmpty { PreviewVideoPayload().audioPoints },
        raw = input
    )
}
