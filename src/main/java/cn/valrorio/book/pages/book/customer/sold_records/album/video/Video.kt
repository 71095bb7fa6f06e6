/*
 * Shows a full-screen player page for one sold-record album video, with delete and download
 * actions in the nav bar. Route params are parsed once into AlbumVideoParams, and the normalized
 * URL is handed to an embedded VideoView; a blank URL closes the page. Delete asks for
 * confirmation, fires an EventUtil event with action "delete", then goes back. Download gets a
 * local file on the IO dispatcher, either by fetching into the cache dir or by reusing a local
 * path, then copies it into the MediaStore video collection. The cached copy is removed
 * afterwards, and the downloadRunning flag blocks overlapping downloads.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.video

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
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

private val logger = Logger("SoldAlbumVideo")

/**
 * Route entry that forwards to the page with the default modifier; VideoPage below does the same.
 */
@Composable
fun Video(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  CashbookCustomerSoldRecordsAlbumVideoVideoPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun VideoPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  CashbookCustomerSoldRecordsAlbumVideoVideoPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookCustomerSoldRecordsAlbumVideoVideoPage(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Read through rememberUpdatedState so the modal callback and the LaunchedEffect, which may
  // outlive a recomposition, call the latest onBack rather than the first one captured.
  val currentOnBack by rememberUpdatedState(onBack)

  // LaunchedEffect restarts whenever params changes, but this flag lets parsing run only once
  // while the page stays composed, so later params are ignored.
  val initialized = remember { mutableStateOf(false) }
  val downloadRunning = remember { mutableStateOf(false) }
  val pageParams = remember { mutableStateOf(AlbumVideoParams()) }

  // Kept so onDispose can stop the player that the AndroidView created.
  val videoViewRef = remember { mutableStateOf<VideoView?>(null) }

  // The page removes nothing itself; it only notifies the event listener and leaves.
  fun onDeleteTap() {
    val canModify = pageParams.value.canModify
    if (!canModify) {
      Uni.showFailToast("您暂无权限删除${pageParams.value.videoType}视频")
      return
    }
    Uni.showModal(
      title = "提示",
      content = "确定删除此${pageParams.value.videoType}视频吗？",
      showCancel = true,
      cancelText = "取消",
      confirmText = "确定",
      success = { result ->
        if (result.confirm) {
          val eventName = pageParams.value.eventName
          // With a blank event name, no event is fired but the page still navigates back.
          if (eventName.isNotBlank()) {
            EventUtil.fire(key = eventName, data = mapOf("action" to "delete"))
          }
          currentOnBack()
        }
      }
    )
  }

  fun onDownloadTap() {
    // The flag is set before the coroutine launches, so repeated taps are dropped until the
    // finally block clears it.
    if (downloadRunning.value) return
    // Normalizing is idempotent, so this repeats what parsing already did and yields the same
    // string.
    val videoUrl = normalizeVideoUrl(pageParams.value.videoUrl)
    if (videoUrl.isBlank()) {
      Uni.showFailToast("下载失败")
      return
    }

    downloadRunning.value = true
    scope.launch {
      try {
        Uni.showLoading(title = "下载中...")
        // Returns the local path unchanged for file URLs, a new cache file path for http(s), or an
        // empty string on any failure.
        val localPath = withContext(Dispatchers.IO) { downloadVideoToCache(context, videoUrl) }
        if (localPath.isBlank()) {
          Uni.showFailToast("下载失败")
          return@launch
        }
        // The finally runs whether saving returns or throws, so a fetched cache file never
        // outlives this step.
        val ok = withContext(Dispatchers.IO) {
          try {
            saveVideoToAlbum(context, localPath)
          } finally {
            // Only the cached copy is removed; a local source file is left in place.
            if (toLocalPath(videoUrl).isBlank()) File(localPath).delete()
          }
        }
        if (ok) Uni.showSuccessToast("下载成功") else Uni.showFailToast("下载失败")
      } catch (error: Exception) {
        logger.error("[SoldAlbumVideo] download failed", error.message)
        Uni.showFailToast("下载失败")
      } finally {
        Uni.hideLoading()
        downloadRunning.value = false
      }
    }
  }

  LaunchedEffect(params) {
    if (initialized.value) return@LaunchedEffect
    initialized.value = true
    Uni.hideLoading()

    val parsed = toAlbumVideoParams(params)
    // On a blank URL, pageParams keeps its initial value and the page closes.
    if (parsed.videoUrl.isBlank()) {
      Uni.showFailToast("页面参数错误")
      currentOnBack()
      return@LaunchedEffect
    }
    pageParams.value = parsed
  }

  // The Unit key means onDispose runs once, when the page leaves composition; stopPlayback
  // releases the media player.
  DisposableEffect(Unit) {
    onDispose {
      videoViewRef.value?.stopPlayback()
    }
  }

  Column(
    modifier = modifier
      .fillMaxSize()
      .background(colorResource(android.R.color.black)),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    NavBar(
      title = "${pageParams.value.videoType}视频",
      navBackgroundColor = colorResource(android.R.color.black),
      titleColor = colorResource(android.R.color.white),
      backIconColor = colorResource(android.R.color.white),
      onBackClick = currentOnBack,
      rightButton = {
        Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
          Text(
            text = "删除",
            modifier = Modifier
              .padding(horizontal = 6.dp, vertical = 4.dp)
              .clickable { onDeleteTap() },
            color = colorResource(android.R.color.white),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
          )
          Text(
            text = "下载",
            modifier = Modifier
              .padding(start = 6.dp, top = 4.dp, end = 12.dp, bottom = 4.dp)
              .clickable { onDownloadTap() },
            color = colorResource(android.R.color.white),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
          )
        }
      }
    )

    val videoUrl = pageParams.value.videoUrl
    if (videoUrl.isBlank()) {
      Box(
        modifier = Modifier
          .fillMaxSize()
          .background(colorResource(android.R.color.black)),
        contentAlignment = androidx.compose.ui.Alignment.Center
      ) {
        Text(
          text = "暂无可查看视频",
          color = colorResource(cn.valrorio.book.R.color.color_C4C4C4),
          fontSize = displayService.getFontSize(14f).sp
        )
      }
      // Skips creating the player when there is no URL.
      return@Column
    }

    AlbumVideoPlayer(
      url = videoUrl,
      onViewReady = { videoView ->
        videoViewRef.value = videoView
      },
      modifier = Modifier.fillMaxSize()
    )
  }
}

/**
 * Wraps a VideoView with a MediaController; the factory runs once per view, and later URL changes
 * are picked up in update.
 */
@Composable
private fun AlbumVideoPlayer(
  url: String,
  onViewReady: (VideoView) -> Unit,
  modifier: Modifier = Modifier
) {
  val normalizedUrl = normalizeVideoUrl(url)
  AndroidView(
    factory = { viewContext ->
      VideoView(viewContext).apply {
        layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        )

        val controller = MediaController(viewContext)
        controller.setAnchorView(this)
        setMediaController(controller)

        // Playback starts as soon as the media is prepared and plays once, without looping.
        setOnPreparedListener { player ->
          player.isLooping = false
          start()
        }
        // Returning true marks the error as handled, so VideoView shows only the toast and not its
        // own error dialog.
        setOnErrorListener { _, _, _ ->
          Uni.showFailToast("视频播放失败")
          true
        }

        setVideoURI(toVideoUri(normalizedUrl))
        onViewReady(this)
      }
    },
    modifier = modifier.background(colorResource(android.R.color.black)),
    update = { view ->
      onViewReady(view)
      val latest = normalizeVideoUrl(url)
      if (view.tag != latest) {
        view.tag = latest
        view.setVideoURI(toVideoUri(latest))
        view.start()
      }
    }
  )
}

private fun toAlbumVideoParams(params: Map<String, Any?>): AlbumVideoParams {
  val routePayload = params["data"]?.let { asMap(it) } ?: params
  val eventName = asString(routePayload["event"]).trim()
  val callbackId = asString(routePayload["callbackId"]).trim()
  val videoType = asString(routePayload["type"]).trim().ifBlank {
    asString(routePayload["title"]).trim().removeSuffix("视频").trim()
  }.ifBlank { "车辆" }

  val rawUrl = asString(routePayload["url"]).trim()
    .ifBlank { asString(routePayload["sourceUrl"]).trim() }
    .ifBlank { asString(routePayload["video"]).trim() }

  return AlbumVideoParams(
    eventName = eventName.ifBlank { callbackId },
    videoType = videoType,
    videoUrl = normalizeVideoUrl(rawUrl),
    canModify = asBoolean(routePayload["canModify"], defaultValue = true)
  )
}

private fun normalizeVideoUrl(rawUrl: String): String {
  var result = rawUrl.trim()
  if (result.isBlank()) return ""
  if (result.startsWith("//")) {
    result = "https:$result"
  }
  // Drop OSS snapshot processing so the original video is requested
  result = if (result.contains("x-oss-process=video/snapshot")) {
    result.substringBefore("?x-oss-process=").substringBefore("?")
  } else {
    result
  }
  return result.replace(" ", "%20")
}

private fun toVideoUri(url: String): Uri {
  val localPath = toLocalPath(url)
  return when {
    localPath.isNotBlank() -> Uri.fromFile(File(localPath))
    else -> Uri.parse(url)
  }
}

private fun toLocalPath(url: String): String {
  val value = url.trim()
  if (value.startsWith("file://")) {
    return Uri.parse(value).path.orEmpty()
  }
  if (value.startsWith("/")) {
    return value.substringBefore("?")
  }
  return ""
}

/**
 * Blocking network I/O, called here from Dispatchers.IO. A local path is returned without copying,
 * and any scheme other than http(s) yields an empty string.
 */
internal fun downloadVideoToCache(context: Context, url: String): String {
  val normalizedUrl = normalizeVideoUrl(url)
  if (normalizedUrl.isBlank()) return ""

  val localPath = toLocalPath(normalizedUrl)
  if (localPath.isNotBlank()) return localPath

  if (!(normalizedUrl.startsWith("http://") || normalizedUrl.startsWith("https://"))) {
    return ""
  }

  // The millisecond timestamp gives each download its own file name in the cache dir.
  val targetFile = File(context.cacheDir, "sold_video_${System.currentTimeMillis()}.mp4")
  val connection = URL(normalizedUrl).openConnection() as HttpURLConnection
  try {
    connection.connectTimeout = 15000
    connection.readTimeout = 60000
    connection.instanceFollowRedirects = true
    // Reading responseCode performs the request. A non-2xx code returns before the output file is
    // opened, and the finally block still disconnects.
    val code = connection.responseCode
    if (code !in 200..299) return ""

    // If the copy throws, the partial file is removed in the catch block.
    FileOutputStream(targetFile).use { output ->
      connection.inputStream.use { input ->
        input.copyTo(output)
      }
    }
    return targetFile.absolutePath
  } catch (error: Exception) {
    logger.error("[SoldAlbumVideo] downloadVideoToCache failed", error.message)
    targetFile.delete()
    return ""
  } finally {
    connection.disconnect()
  }
}

/**
 * On Android Q and later, the row is inserted as pending under a Movies subfolder, filled, and
 * then marked not pending so galleries can see it. Earlier versions get neither the relative path
 * nor the pending flag. It returns false if the source is missing or the insert yields no Uri.
 */
internal fun saveVideoToAlbum(context: Context, filePath: String): Boolean {
  val sourceFile = File(filePath)
  if (!sourceFile.exists()) return false

  val resolver = context.contentResolver
  val fileName = "sold_video_${System.currentTimeMillis()}.mp4"
  val values = ContentValues().apply {
    put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
    put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/示例应用")
      put(MediaStore.MediaColumns.IS_PENDING, 1)
    }
  }

  val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return false
  return try {
    resolver.openOutputStream(uri)?.use { out ->
      sourceFile.inputStream().use { input ->
        input.copyTo(out)
      }
    } ?: return false

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      values.clear()
      values.put(MediaStore.MediaColumns.IS_PENDING, 0)
      resolver.update(uri, values, null, null)
    }
    true
  } catch (error: Exception) {
    logger.error("[SoldAlbumVideo] saveVideoToAlbum failed", error.message)
    // Deletes the inserted row so a failed copy does not leave an empty entry in the collection.
    resolver.delete(uri, null, null)
    false
  }
}

/**
 * Map keys are stringified, and nested JSONObjects become maps. A string counts only if it parses
 * as a JSON object; otherwise the result is null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
  if (value == null || value == JSONObject.NULL) return null
  return when (value) {
    is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to normalizeJsonValue(entry.value) }
    is JSONObject -> toMapValue(value)
    is String -> runCatching { toMapValue(JSONObject(value.trim())) }.getOrNull()
    else -> null
  }
}

private fun asString(value: Any?, defaultValue: String = ""): String {
  if (value == null || value == JSONObject.NULL) return defaultValue
  return when (value) {
    is String -> value
    is Number -> value.toString()
    is Boolean -> value.toString()
    else -> defaultValue
  }
}

/**
 * A number is true only when its toInt() is 1, so 2 gives false and 1.9 gives true. Strings are
 * matched after trimming and lowercasing, and anything unrecognized falls back to defaultValue.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
  if (value == null || value == JSONObject.NULL) return defaultValue
  return when (value) {
    is Boolean -> value
    is Number -> value.toInt() == 1
    is String -> when (value.trim().lowercase()) {
      "1", "true", "是" -> true
      "0", "false", "否" -> false
      else -> defaultValue
    }
    else -> defaultValue
  }
}

/**
 * linkedMapOf keeps the JSON key order. Nested objects are converted recursively, while arrays are
 * left as JSONArray.
 */
private fun toMapValue(json: JSONObject): Map<String, Any?> {
  val result = linkedMapOf<String, Any?>()
  val keys = json.keys()
  while (keys.hasNext()) {
    val key = keys.next()
    result[key] = normalizeJsonValue(json.opt(key))
  }
  return result
}

/**
 * JSONObject.NULL becomes a Kotlin null, so callers only have to check for null.
 */
private fun normalizeJsonValue(value: Any?): Any? {
  return when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> toMapValue(value)
    else -> value
  }
}
