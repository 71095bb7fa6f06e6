/*
 * Shows the share-car page's video preview and lets the user save it as a video. The payload JSON
 * is read once from StorageUtil and parsed by previewVideoPayloadOf. The screen shows a cover
 * image, a row of car thumbnails and a download button. On a tap, the button runs
 * generateAndSaveSharePreviewVideo on that same JSON object, so the video is built from exactly
 * the data on screen. A downloading flag and Uni's loading overlay bracket the work.
 */
package cn.valrorio.shop.pages.shop.share.preview.video

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.share.preview.download.HideLoadingDisposable
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import org.json.JSONObject

private val videoPageLogger = Logger("SharePreviewVideoPage")

/**
 * The share-car page's video preview: the payload that page stored under shareVideoPreviewPayload
 * (selected template and car images, music and beat points) is shown, and 下载视频 makes the video
 * and saves it to the album.
 */
@Composable
fun ShopSharePreviewVideoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A missing or malformed stored value becomes an empty JSONObject. The page then gets empty
    // lists and the payload's default audio, and the blank cover shows "暂无视频素材". Keyed on context,
    // so storage is read once per context, not on every recomposition.
    val input = remember(context) {
        val raw = StorageUtil.getInstance(context).get("shareVideoPreviewPayload", "").toString()
        runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject()
    }
    val payload = remember(input) { previewVideoPayloadOf(input) }
    // The cover is the selected template image. If that index is out of range or its URL is blank,
    // the first car image is used, and the cover is blank when neither exists. For example,
    // selectedVideoIndex 3 with two items gives null from getOrNull, so the first car image is
    // used.
    val cover = payload.videoItems.getOrNull(payload.selectedVideoIndex)?.imageUrl.orEmpty()
        .ifBlank { payload.renderData.imageUrls.firstOrNull().orEmpty() }
    // Guards against starting a second generation while one is running; it is reset in finally.
    val downloading = remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once when the page enters composition and is not repeated on
    // recomposition.
    DisposableEffect(Unit) { HideLoadingDisposable() }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        NavBar(
            title = "视频预览",
            navBackgroundColor = Color.Black,
            titleColor = Color.White,
            backIconColor = Color.White,
            onBackClick = onBack,
        )
        // weight(1f) gives the cover whatever height the nav bar, thumbnail row and button leave
        // over.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(15.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (cover.isBlank()) {
                Text(text = "暂无视频素材", color = Color.White)
            } else {
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
        LazyRow(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Thumbnails show only the car images, not the template image. Blank URLs were already
            // filtered out by previewVideoPayloadOf.
            items(payload.renderData.imageUrls) { url ->
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.size(60.dp).clip(RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Button(
            onClick = {
                // A second tap while the video is being made is ignored.
                if (downloading.value) return@Button
                downloading.value = true
                scope.launch {
                    // The overlay appears before the long generation step and is always removed in
                    // finally, whether the step succeeds, fails or throws.
                    Uni.showLoading("正在生成视频...")
                    try {
                        // A false result covers both a frame or encoding failure and a failed
                        // album save, so both get the same toast.
                        if (generateAndSaveSharePreviewVideo(context.applicationContext, input)) {
                            Uni.showSuccessToast("视频已保存")
                        } else {
                            Uni.showFailToast("下载失败")
                        }
                    } catch (e: Exception) {
                        // Only the exception message is logged, and an empty string is used when
                        // it is null.
                        videoPageLogger.error("[SharePreviewVideo] download failed", e.message.orEmpty())
                        Uni.showFailToast("下载失败")
                    } finally {
                        Uni.hideLoading()
                        // Cleared after the overlay is hidden, so the next tap can start a new
                        // generation.
                        downloading.value = false
                    }
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(15.dp)
                .height(42.dp),
            shape = RoundedCornerShape(42.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC40000), contentColor = Color.White),
        ) {
            Text(text = "下载视频")
        }
    }
}
