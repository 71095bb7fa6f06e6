/*
 * Plays a video in a full-screen Compose page and lets the user save it to the device's video
 * gallery. The route parameters are flattened, possibly from a nested "data" object or JSON
 * string, into three candidate URLs. Each candidate is normalized, one is picked by file
 * extension, and an ExoPlayer built for it is shown through an AndroidView PlayerView. The
 * player's fullscreen button flips a state flag that hides the top bar and the system bars. The
 * download button streams the file into the cache directory on the IO dispatcher, then copies it
 * into MediaStore.
 */
package cn.valrorio.common.pages.common.video

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun CommonVideoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit
) {
    val logger = remember { Logger("VideoPage") }
    val context = LocalContext.current
    val activity = remember(context) { context.findActivity() }
    val scope = rememberCoroutineScope()
    // Keyed on params, so the map is re-parsed only when the caller passes a new one.
    val pageParams = remember(params) { params.toCommonVideoPageParams() }
    val videoUrl = remember(pageParams) {
        pickPlayableVideoUrl(
            primaryUrl = normalizeVideoUrl(pageParams.url),
            sourceUrl = normalizeVideoUrl(pageParams.sourceUrl),
            fallbackUrl = normalizeVideoUrl(pageParams.video)
        )
    }
    var playerView by remember { mutableStateOf<PlayerView?>(null) }
    var isDownloading by remember { mutableStateOf(false) }
    var isFullscreen by remember { mutableStateOf(false) }

    // Keyed on videoUrl, so a new URL builds a new player. The DisposableEffect keyed on the same
    // player then releases the old one. A blank URL yields null, and no player view is composed.
    val player = remember(context, videoUrl) {
        if (videoUrl.isBlank()) {
            null
        } else {
            ExoPlayer.Builder(context).build().apply {
                addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        logger.error("[VideoPage] play error", "${error.errorCodeName}: ${error.message}")
                        Uni.showFailToast("视频播放失败")
                    }
                })
                // Local file paths become file URIs here; anything else is parsed as given, so
                // ExoPlayer can open both.
                setMediaItem(MediaItem.fromUri(toVideoUri(videoUrl)))
                prepare()
                playWhenReady = true
            }
        }
    }

    // Runs again only when the parsed params or the chosen URL change. With no usable URL the page
    // shows an error toast and leaves at once through onBack.
    LaunchedEffect(pageParams, videoUrl) {
        Uni.hideLoading()
        logger.info(
            "[ChatVideo][videoPage] route resolved, primary=${normalizeVideoUrl(pageParams.url)}, source=${normalizeVideoUrl(pageParams.sourceUrl)}, fallback=${normalizeVideoUrl(pageParams.video)}, final=$videoUrl"
        )
        if (videoUrl.isBlank()) {
            Uni.showFailToast("参数错误")
            onBack()
        }
    }

    // On the first run playerView may still be null, so the button state is also applied in the
    // view's factory and update blocks.
    LaunchedEffect(activity, isFullscreen) {
        activity?.setVideoImmersiveFullscreen(isFullscreen)
        playerView?.setFullscreenButtonState(isFullscreen)
    }

    // The player is detached from the view before release so the view never holds a released
    // player. The system bars are shown again so leaving the page in fullscreen does not keep them
    // hidden.
    DisposableEffect(player) {
        onDispose {
            playerView?.player = null
            player?.release()
            activity?.setVideoImmersiveFullscreen(false)
            Uni.hideLoading()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        if (videoUrl.isBlank()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "暂无可查看视频",
                    color = Color(0xFFC4C4C4),
                    fontSize = getDisplayService().getFontSize(14f).sp,
                )
            }
        } else if (player != null) {
            // The factory runs once per view. The update block then reattaches the player when its
            // instance changes and keeps the fullscreen button in step with the state.
            AndroidView(
                factory = { viewContext ->
                    PlayerView(viewContext).apply {
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        )
                        setBackgroundColor(Color.Black.toArgb())
                        useController = true
                        controllerAutoShow = true
                        controllerHideOnTouch = true
                        controllerShowTimeoutMs = 3000
                        setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                        // Toggling the flag recomposes the page, which hides the top bar and
                        // triggers the LaunchedEffect that changes the system bars.
                        setFullscreenButtonClickListener {
                            isFullscreen = !isFullscreen
                        }
                        setFullscreenButtonState(isFullscreen)
                        this.player = player
                        playerView = this
                    }
                },
                update = { view ->
                    playerView = view
                    if (view.player !== player) {
                        view.player = player
                    }
                    view.setFullscreenButtonClickListener {
                        isFullscreen = !isFullscreen
                    }
                    view.setFullscreenButtonState(isFullscreen)
                },
                modifier = Modifier.fillMaxSize()
            )
        }

        // The back and download bar is shown only outside fullscreen, so those controls cannot be
        // reached until fullscreen is exited.
        if (!isFullscreen) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .height(44.dp)
                    .padding(horizontal = 20.dp)
                    .align(Alignment.TopCenter)
                    .zIndex(10f),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(cn.valrorio.common.R.drawable.arrow_white),
                    contentDescription = "返回",
                    modifier = Modifier
                        .size(20.dp)
                        .graphicsLayer { rotationZ = 180f }
                        .clickable(onClick = onBack),
                    contentScale = ContentScale.Fit,
                )
                Text(
                    text = "下载",
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable {
                        // Blocks a second tap while a download runs. The flag is cleared only in
                        // the finally block, so every outcome, including an exception, re-enables
                        // the button.
                        if (isDownloading || videoUrl.isBlank()) return@clickable
                        isDownloading = true
                        scope.launch {
                            try {
                                Uni.showLoading("下载中...")
                                // A blank path means the download failed. A false result from the
                                // save step means the copy into the gallery failed, and each case
                                // gets its own toast.
                                val localPath = withContext(Dispatchers.IO) {
                                    downloadVideoToCache(context, videoUrl)
                                }
                                if (localPath.isNotBlank()) {
                                    val success = withContext(Dispatchers.IO) {
                                        saveVideoToAlbum(context, localPath)
                                    }
                                    if (success) {
                                        Uni.showSuccessToast("下载成功")
                                    } else {
                                        Uni.showFailToast("保存失败")
                                    }
                                } else {
                                    Uni.showFailToast("下载失败")
                                }
                            } catch (ex: Exception) {
                                logger.error("[VideoPage] download error", ex.message)
                                Uni.showFailToast("下载失败")
                            } finally {
                                Uni.hideLoading()
                                isDownloading = false
                            }
                        }
                    }
                )
            }
        }
    }
}

// Forces https, strips OSS video snapshot parameters and encodes spaces.
private fun normalizeVideoUrl(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isBlank()) return ""
    val normalized = when {
        trimmed.startsWith("//") -> "https:$trimmed"
        trimmed.startsWith("http://") -> "https://" + trimmed.substringAfter("http://")
        else -> trimmed
    }
    val cleaned = if (normalized.contains("x-oss-process=video/snapshot")) {
        normalized.substringBefore("?x-oss-process=").substringBefore('?')
    } else {
        normalized
    }
    // Only spaces are percent-encoded; other characters are left as given.
    return cleaned.replace(" ", "%20")
}

private fun toVideoUri(url: String): Uri {
    val localPath = toLocalPath(url)
    return if (localPath.isNotBlank()) Uri.fromFile(File(localPath)) else Uri.parse(url)
}

/**
 * Walks the chain of ContextWrapper base contexts until an Activity is found, returning null if
 * the chain ends without one.
 */
private tailrec fun Context.findActivity(): Activity? {
    return when (this) {
        is Activity -> this
        is ContextWrapper -> baseContext.findActivity()
        else -> null
    }
}

private fun Activity.setVideoImmersiveFullscreen(fullscreen: Boolean) {
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    if (fullscreen) {
        // In fullscreen, a swipe brings the bars back only briefly instead of leaving fullscreen.
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

// Prefers a URL with a video extension, then any non-image URL, then any non-blank one.
private fun pickPlayableVideoUrl(
    primaryUrl: String,
    sourceUrl: String,
    fallbackUrl: String
): String {
    val urls = listOf(primaryUrl, sourceUrl, fallbackUrl)
    return urls.firstOrNull { isProbablyVideoUrl(it) }
        ?: urls.firstOrNull { it.isNotBlank() && !isProbablyImageUrl(it) }
        ?: urls.firstOrNull { it.isNotBlank() }
        ?: ""
}

private fun isProbablyVideoUrl(url: String): Boolean {
    val lower = url.substringBefore('?').lowercase()
    return lower.endsWith(".mp4")
        || lower.endsWith(".mov")
        || lower.endsWith(".m4v")
        || lower.endsWith(".webm")
        || lower.endsWith(".avi")
        || lower.endsWith(".mkv")
        || lower.endsWith(".3gp")
}

private fun isProbablyImageUrl(url: String): Boolean {
    val lower = url.substringBefore('?').lowercase()
    return lower.endsWith(".jpg")
        || lower.endsWith(".jpeg")
        || lower.endsWith(".png")
        || lower.endsWith(".webp")
        || lower.endsWith(".gif")
        || lower.endsWith(".bmp")
}

/**
 * Returns the absolute path of the saved copy, or "" on any failure. Callers treat blank as
 * failure.
 */
private fun downloadVideoToCache(context: Context, url: String): String {
    val trimmedUrl = url.trim()
    if (trimmedUrl.isBlank()) return ""
    val localPath = toLocalPath(trimmedUrl)
    // Local files are returned as they are, without copying into the cache.
    if (localPath.isNotBlank()) return localPath
    if (!trimmedUrl.startsWith("http://") && !trimmedUrl.startsWith("https://")) return ""
    val cacheDir = context.cacheDir
    // A millisecond timestamp names each copy, and it always gets an .mp4 suffix whatever the
    // actual format is.
    val outputFile = File(cacheDir, "video_${System.currentTimeMillis()}.mp4")
    val connection = (URL(trimmedUrl).openConnection() as HttpURLConnection)
    return try {
        connection.connectTimeout = 15000
        connection.readTimeout = 60000
        connection.instanceFollowRedirects = true
        val code = connection.responseCode
        // Returning from inside try still runs the finally block, so the connection is
        // disconnected on this path as well.
        if (code !in 200..299) return ""
        FileOutputStream(outputFile).use { output ->
            connection.inputStream.use { input -> input.copyTo(output) }
        }
        outputFile.absolutePath
    } catch (_: Exception) {
        ""
    } finally {
        connection.disconnect()
    }
}

internal fun saveVideoToAlbum(context: Context, filePath: String): Boolean {
    val file = File(filePath)
    if (!file.exists()) return false
    val resolver = context.contentResolver
    val displayName = "video_${System.currentTimeMillis()}.mp4"
    val values = ContentValues().apply {
        put(MediaStore.Video.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/SampleApp")
            // On Android 10 and later the entry stays pending, hidden from other apps, until the
            // copy finishes and the flag is cleared below.
            put(MediaStore.Video.Media.IS_PENDING, 1)
        }
    }
    // A null URI means MediaStore refused the insert, and nothing needs cleaning up.
    val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return false
    val outputStream = try {
        resolver.openOutputStream(uri)
    } catch (_: Exception) {
        // The inserted row is removed if no stream can be opened for it, so no empty entry remains
        // in the gallery.
        resolver.delete(uri, null, null)
        return false
    } ?: return false
    return try {
        outputStream.use { output ->
            file.inputStream().use { input -> input.copyTo(output) }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        true
    } catch (_: Exception) {
        // A failed copy deletes the pending row rather than leaving a partial video behind.
        resolver.delete(uri, null, null)
        false
    }
}

private fun toLocalPath(url: String): String {
    val trimmed = url.trim()
    return when {
        trimmed.startsWith("file://") -> Uri.parse(trimmed).path ?: ""
        trimmed.startsWith("/") -> trimmed.substringBefore('?')
        else -> ""
    }
}

private fun Map<String, Any?>.toCommonVideoPageParams(): CommonVideoPageParams {
    // If "data" is missing or cannot be turned into a map, the top-level map itself is read.
    val root = this["data"]?.let { it.asParamMap() } ?: this
    return CommonVideoPageParams(
        url = root["url"].asText(),
        sourceUrl = root["sourceUrl"].asText(),
        video = root["video"].asText(),
    )
}

private fun Any?.asParamMap(): Map<String, Any?>? {
    // Keys are stringified, and a string is parsed as JSON; text that is not valid JSON gives
    // null.
    return when (this) {
        is Map<*, *> -> entries.associate { entry -> entry.key.toString() to entry.value }
        is JSONObject -> this.toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val json = this
    return LinkedHashMap<String, Any?>().also { result ->
        val iterator = json.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            // The copy is shallow: nested objects stay JSONObject, and JSON null arrives as
            // JSONObject.NULL, which asText maps to the default.
            result[key] = json.opt(key)
        }
    }
}

private fun Any?.asText(defaultValue: String = ""): String {
    // Numbers and booleans are stringified, so 123 becomes "123". Blank strings and any other type
    // give defaultValue.
    return when (this) {
        null -> defaultValue
        is String -> trim().ifBlank { defaultValue }
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}
