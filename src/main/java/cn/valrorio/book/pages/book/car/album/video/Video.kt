/*
 * Plays one video with an ExoPlayer built from the route URL, shown through a PlayerView inside a
 * black column. Delete asks for confirmation, fires the callbackId event with the action, bill id
 * and type, then goes back. Download runs on the IO dispatcher: localPathFor resolves the source
 * URL to a local path, savedToAlbum stores it, and for remote sources the fetched file is deleted
 * afterwards. The player is handed to AlbumVideoPlayerDisposable when the page leaves composition.
 */
package cn.valrorio.book.pages.book.car.album.video

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 页面：车辆相册视频
 *
 * 路由带入 url / sourceUrl / title / type / canModify / callbackId / billId；删除以 callbackId 告知相册页。
 */
@Composable
fun BookCarAlbumVideoVideoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Parsed again only when a new params map arrives.
    val page = remember(params) { readAlbumVideoParams(params) }
    val downloading = remember { mutableStateOf(false) }
    // Built once per composition; with a blank URL no media item is set, but prepare is still
    // called and playback is requested.
    val player = remember {
        ExoPlayer.Builder(context).build().apply {
            if (page.pageVideoUrl.isNotBlank()) setMediaItem(MediaItem.fromUri(page.pageVideoUrl))
            prepare()
            playWhenReady = true
        }
    }
    DisposableEffect(player) { AlbumVideoPlayerDisposable(player) }
    DisposableEffect(Unit) { CashbookCarAlbumVideoHideLoadingDisposable() }

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        NavBar(
            title = "${page.videoTitle}视频",
            navBackgroundColor = Color.Black,
            titleColor = Color.White,
            backIconColor = Color.White,
            onBackClick = onBack,
            rightButton = {
                Row {
                    if (page.canModify) {
                        Text(text = "删除", color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(6.dp).clickable {
                            Uni.showModal(title = "提示", content = "确定删除此${page.videoTitle}视频吗？", showCancel = true, cancelText = "取消", confirmText = "确定") { result ->
                                if (!result.confirm) return@showModal
                                // With no callbackId, deleting just goes back without telling the
                                // album page.
                                if (page.callbackId.isNotBlank()) {
                                    EventUtil.fire(page.callbackId, mapOf("action" to "delete", "billId" to page.billId, "type" to page.videoType))
                                }
                                onBack()
                            }
                        })
                    }
                    Text(text = "下载", color = Color.White, fontSize = 16.sp, modifier = Modifier.padding(6.dp).clickable {
                        // The flag blocks repeated taps until the current download finishes.
                        if (downloading.value) return@clickable
                        downloading.value = true
                        scope.launch {
                            Uni.showLoading("下载中...")
                            val ok = withContext(Dispatchers.IO) {
                                // Any exception in resolving, saving or deleting the file counts
                                // as a failed download, and a blank path counts as one too.
                                runCatching {
                                    localPathFor(context, page.sourceVideoUrl).let { path ->
                                        // Only a copy downloaded into the cache is removed; a local source file is left in place.
                                        try { path.isNotBlank() && savedToAlbum(context, path) } finally { if (page.sourceVideoUrl.trim().let { it.startsWith("http") || it.startsWith("//") }) File(path).delete() }
                                    }
                                }.getOrDefault(false)
                            }
                            // The overlay and the flag are reset before the result toast, whatever
                            // the outcome.
                            Uni.hideLoading()
                            downloading.value = false
                            if (ok) Uni.showSuccessToast("下载成功") else Uni.showFailToast("下载失败")
                        }
                    })
                }
            }
        )
        // The player is attached once when the view is created and is not rebuilt on
        // recomposition.
        AndroidView(factory = { PlayerView(it).apply { this.player = player } }, modifier = Modifier.fillMaxSize())
    }
}

/**
 * sourceUrl falls back to url; a title of "车辆视频" becomes "车辆", and a missing or blank title also
 * gives "车辆". canModify is false only for a Boolean false, so the string "false" still allows
 * deletion. billId goes through a double, so "12.0" gives 12 and text that isn't a number gives 0,
 * and type defaults to 0.
 */
private fun readAlbumVideoParams(params: Map<String, Any?>): AlbumVideoParams {
    val url = params["url"]?.toString().orEmpty().trim()
    return AlbumVideoParams(
        pageVideoUrl = url,
        sourceVideoUrl = params["sourceUrl"]?.toString()?.trim().orEmpty().ifBlank { url },
        videoTitle = params["title"]?.toString()?.removeSuffix("视频")?.ifBlank { null } ?: "车辆",
        canModify = params["canModify"] != false,
        callbackId = params["callbackId"]?.toString().orEmpty(),
        billId = params["billId"]?.toString()?.toDoubleOrNull()?.toLong() ?: 0L,
        videoType = params["type"]?.toString()?.toIntOrNull() ?: 0
    )
}
