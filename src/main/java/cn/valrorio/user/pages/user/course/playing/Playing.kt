/*
 * Shows a tutorial video page chosen by the "id" entry in the navigation params, with a nav bar
 * over a native VideoView hosted inside Compose. resolveVideo maps the id to a fixed URL and
 * title, normalizeVideoUrl cleans the URL, and CourseVideoPlayer loads it and starts playback once
 * prepared. On the first start, markPlay posts the id to the server in the background, and the
 * startedPlay flag keeps this to one report per params map. The page keeps the VideoView handed
 * back by the player so it can stop playback when it leaves composition.
 */
package cn.valrorio.user.pages.user.course.playing

import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.user.R
import cn.valrorio.user.pages.user.asLongValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * A blank url means there is nothing to play, and the page shows placeholder text instead of the
 * player.
 */
private data class TutorialVideo(val id: Long, val url: String, val name: String)

private val logger = Logger("CoursePlaying")

@Composable
fun CoursePlayingPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    // This only checks that the key is present, so a key with a null or unusable value still
    // passes.
    val hasId = remember(params) { params.containsKey("id") }
    // Resolved once for each params map, not on every recomposition.
    val video = remember(params) { resolveVideo(params["id"].asLongValue()) }
    var videoView by remember { mutableStateOf<VideoView?>(null) }
    // Keyed on params, so new params reset the flag and allow one more play report.
    var startedPlay by remember(params) { mutableStateOf(false) }

    val bgColor = colorResource(id = R.color.color_FFFFFF)
    val textColorPrimary = colorResource(id = R.color.color_333333)
    val textColorSecondary = colorResource(id = R.color.color_C4C4C4)

    // ── 参数校验 ──────────────────────────────────────────────
    LaunchedEffect(hasId) {
        // Runs on first composition and again whenever hasId changes; a missing id shows a toast
        // and leaves the page.
        if (!hasId) {
            Uni.showFailToast("参数错误")
            onBack()
        }
    }

    // ── 生命周期清理 ──────────────────────────────────────────
    DisposableEffect(Unit) {
        // Stops playback when the page leaves composition, using the view handed back through
        // onBindView.
        onDispose {
            videoView?.stopPlayback()
            videoView = null
        }
    }

    // ── UI ────────────────────────────────────────────────────
    Column(modifier = Modifier.fillMaxSize().background(bgColor)) {
        NavBar(
            title = video.name.ifBlank { "视频教程" },
            navBackgroundColor = bgColor,
            titleColor = textColorPrimary,
            rightTextColor = textColorPrimary,
            onBackClick = onBack
        )
        // weight(1f) gives the player all the height left below the nav bar, and the background is
        // black only when there is a video.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f).background(if (video.url.isBlank()) bgColor else Color.Black),
            contentAlignment = Alignment.Center
        ) {
            if (video.url.isBlank()) {
                Text(
                    text = "暂无可播放视频",
                    color = textColorSecondary,
                    fontSize = getDisplayService().getFontSize(14f).sp
                )
            } else {
                CourseVideoPlayer(
                    url = video.url,
                    onStart = { markPlay(videoId = video.id, scope, startedPlay) { startedPlay = true } },
                    onError = {
                        logger.warn("[CoursePlaying] play error", "url=${video.url}")
                        Uni.showFailToast("视频播放失败")
                    },
                    onBindView = { vv -> videoView = vv }
                )
            }
        }
    }
}

/**
 * 标记播放 — 调用 app/play/tutorials
 */
private fun markPlay(videoId: Long, scope: CoroutineScope, startedPlay: Boolean, onDone: () -> Unit) {
    // Returns early once a play has been reported or for ids that are not positive; an unknown id
    // such as 0 is never posted.
    if (startedPlay || videoId <= 0L) return
    // The flag is set before the request is sent, so a later prepare does not post again, even if
    // this request fails.
    onDone()
    scope.launch(Dispatchers.IO) {
        // Errors are caught and only logged, and the response is discarded.
        val err = runCatching {
            val api = getHttpManager()
            api.post<Map<String, Any?>>("app/play/tutorials", mapOf("id" to videoId))
        }.exceptionOrNull()
        if (err != null) {
            logger.warn("[CoursePlaying] mark play failed", err.message)
        }
    }
}

// ── 视频播放器组件 ─────────────────────────────────────────────
@Composable
private fun CourseVideoPlayer(
    url: String,
    onStart: () -> Unit,
    onError: () -> Unit,
    onBindView: (VideoView) -> Unit
) {
    val normalizedUrl = remember(url) { normalizeVideoUrl(url) }

    AndroidView(
        factory = { ctx ->
            VideoView(ctx).apply {
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                val controller = MediaController(ctx)
                controller.setAnchorView(this)
                setMediaController(controller)
                // Playback starts on its own once the video is prepared, and onStart runs on every
                // prepare, so markPlay's flag is what prevents repeat reports.
                setOnPreparedListener { mediaPlayer ->
                    mediaPlayer.isLooping = false
                    start()
                    onStart()
                }
                setOnErrorListener { _, _, _ ->
                    onError()
                    // Returning true marks the error as handled.
                    true
                }
                // The tag records the loaded URL so update can tell when it changes.
                tag = normalizedUrl
                setVideoURI(Uri.parse(normalizedUrl))
                requestFocus()
                onBindView(this)
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { instance ->
            onBindView(instance)
            if ((instance.tag as? String) != normalizedUrl) {
                instance.tag = normalizedUrl
                instance.setVideoURI(Uri.parse(normalizedUrl))
                instance.requestFocus()
            }
        }
    )
}

// ── 视频地址解析 ──────────────────────────────────────────────
private fun resolveVideo(id: Long): TutorialVideo = when (id) {
    // Only ids 18 and 19 give a URL; any other id gets a blank URL, which shows the placeholder.
    18L -> TutorialVideo(
        id = id,
        url = "https://download.tutorials.example/app/video/book.mov",
        name = "账本视频教程"
    )

    19L -> TutorialVideo(
        id = id,
        url = "https://download.tutorials.example/app/video/store.mp4",
        name = "店铺视频教程"
    )

    else -> TutorialVideo(id = id, url = "", name = "视频教程")
}

/**
 * 规范化视频地址
 * - //host → https://host
 * - http:// → https://
 * - 空格 → %20
 */
private fun normalizeVideoUrl(raw: String): String {
    // Input is trimmed first, and a blank input returns an empty string.
    var value = raw.trim()
    if (value.isBlank()) return ""
    value = when {
        value.startsWith("//") -> "https:$value"
        value.startsWith("http://") -> "https://${value.substringAfter("http://")}"
        else -> value
    }
    // Only spaces are encoded; all other characters are left as they are.
    value = value.replace(" ", "%20")
    return value
}
