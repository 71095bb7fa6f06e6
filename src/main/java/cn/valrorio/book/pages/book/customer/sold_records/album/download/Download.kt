/*
 * Shows the images passed in through route parameters as a four-column grid. The user can tick
 * single images or all of them, and after a confirm dialog the ticked ones are downloaded one at a
 * time and saved to the photo album. The route parameters are parsed once into DownloadImageItem
 * values, sorted by sortIndex and then orderIndex. Every toggle replaces the whole list so Compose
 * recomposes, and the select-all flag is recomputed after each change. runDownload shares the
 * downloading flag and the done and total counts with the page, which drive the blocking progress
 * mask, and it resets all three in a finally block. Each image is fetched over HttpURLConnection
 * into a cache subfolder and then handed to Uni.saveImageToPhotosAlbum, whose callbacks are turned
 * into a suspend result.
 */
package cn.valrorio.book.pages.book.customer.sold_records.album.download

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import coil.compose.AsyncImage
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

private val logger = Logger("SoldAlbumDownload")

/**
 * Number of cells per grid row; short rows are padded with spacers so every cell keeps the same
 * width.
 */
private const val GRID_COLUMNS = 4

/**
 * Entry point that forwards its arguments unchanged to the page composable and leaves its modifier
 * at the default.
 */
@Composable
fun Download(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  CashbookCustomerSoldRecordsAlbumDownloadDownloadPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

/**
 * Second entry point with the same forwarding as Download.
 */
@Composable
fun DownloadPage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  CashbookCustomerSoldRecordsAlbumDownloadDownloadPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookCustomerSoldRecordsAlbumDownloadDownloadPage(
  params: Map<String, Any?> = emptyMap(),
  modifier: Modifier = Modifier,
  onBack: () -> Unit = {},
  onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Wrapped so the parse effect and a running download call the newest onBack, even if the caller
  // passes a new lambda after they started.
  val latestOnBack = rememberUpdatedState(onBack)
  // LaunchedEffect restarts whenever params changes, so this flag limits parsing to the first run;
  // later params are ignored while the page stays composed.
  val inited = remember { mutableStateOf(false) }
  val images = remember { mutableStateOf<List<DownloadImageItem>>(emptyList()) }
  val selectAll = remember { mutableStateOf(false) }
  val downloading = remember { mutableStateOf(false) }
  val downloadDoneCount = remember { mutableIntStateOf(0) }
  val downloadTotalCount = remember { mutableIntStateOf(0) }

  // An empty list yields false, so select-all never shows as on when there are no images.
  fun refreshSelectAll(list: List<DownloadImageItem> = images.value) {
    selectAll.value = list.isNotEmpty() && list.all { it.selected }
  }

  // Matches on url and orderIndex together, so the same URL listed twice (for example at positions
  // 0 and 3) toggles each copy separately.
  fun toggleItem(target: DownloadImageItem) {
    images.value = images.value.map { item ->
      if (item.url == target.url && item.orderIndex == target.orderIndex) {
        item.copy(selected = !item.selected)
      } else {
        item
      }
    }
    refreshSelectAll()
  }

  // Flips from the current flag: if any item is unticked the flag is false and every item becomes
  // ticked; if all are ticked, all become unticked.
  fun toggleAll() {
    val next = !selectAll.value
    images.value = images.value.map { it.copy(selected = next) }
    refreshSelectAll()
  }

  LaunchedEffect(params) {
    if (inited.value) return@LaunchedEffect
    inited.value = true
    // Null comes back only when no known key is present or its value is null; a value that cannot
    // be parsed gives an empty list, so the page opens with an empty grid instead of leaving.
    val parsed = readRouteImages(params)
    if (parsed == null) {
      Uni.showFailToast("页面参数错误")
      latestOnBack.value.invoke()
      return@LaunchedEffect
    }
    images.value = parsed
    refreshSelectAll(parsed)
  }

  DisposableEffect(Unit) {
    onDispose {
    }
  }

  Box(
    modifier = modifier
      .fillMaxSize()
      .background(colorResource(R.color.color_FFFFFF))
  ) {
    Column(
      modifier = Modifier.fillMaxSize(),
    ) {
      NavBar(
        title = "照片下载",
        onBackClick = latestOnBack.value,
      )

      // weight(1f) gives the grid all the height below the nav bar; the bottom bar is drawn over
      // it rather than beside it.
      DownloadImageGrid(
        images = images.value,
        onItemClick = { toggleItem(it) },
        modifier = Modifier.weight(1f)
      )
    }

    // Aligned to the bottom of the outer Box, so it overlaps the lower part of the scrolling grid.
    DownloadBottomBar(
      selectedCount = images.value.count { it.selected },
      selectAll = selectAll.value,
      onSelectAllClick = { toggleAll() },
      onDownloadClick = {
        if (images.value.count { it.selected } <= 0) {
          Uni.showToast("请选择照片")
        } else if (!downloading.value) {
          Uni.showModal(
            title = "提示",
            content = "确定下载吗？",
            cancelText = "取消",
            confirmText = "确定",
            success = { confirmed ->
              if (!confirmed.confirm) return@showModal
              scope.launch {
                runDownload(
                  context = context,
                  images = images,
                  downloading = downloading,
                  downloadDoneCount = downloadDoneCount,
                  downloadTotalCount = downloadTotalCount,
                  onBack = latestOnBack
                )
              }
            }
          )
        }
      },
      modifier = Modifier.align(Alignment.BottomCenter)
    )

    // Drawn last in the Box, so the mask sits above both the grid and the bottom bar.
    if (downloading.value) {
      DownloadingMask(
        done = downloadDoneCount.intValue,
        total = downloadTotalCount.intValue,
        modifier = Modifier.fillMaxSize()
      )
    }
  }
}

@Composable
private fun DownloadImageGrid(
  images: List<DownloadImageItem>,
  onItemClick: (DownloadImageItem) -> Unit,
  modifier: Modifier = Modifier,
) {
  val scrollState = rememberScrollState()
  // For example, 10 images become rows of 4, 4 and 2, and the last row gets two spacers.
  val rows = images.chunked(GRID_COLUMNS)

  Column(
    modifier = modifier
      .fillMaxWidth()
      .verticalScroll(scrollState)
      .padding(start = 6.dp, end = 6.dp, top = 6.dp, bottom = 114.dp),
    verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    rows.forEach { rowItems ->
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
      ) {
        rowItems.forEach { item ->
          DownloadImageCell(
            item = item,
            onClick = { onItemClick(item) },
            modifier = Modifier.weight(1f),
          )
        }
        // Spacers with the same weight as the cells keep a partial row's cells aligned with the
        // full rows above.
        repeat(GRID_COLUMNS - rowItems.size) {
          Spacer(modifier = Modifier.weight(1f))
        }
      }
    }
  }
}

@Composable
private fun DownloadImageCell(
  item: DownloadImageItem,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  // Fixed height with width from the row weight; the image is cropped to fill this box.
  Box(
    modifier = modifier
      .height(86.dp)
      .clip(RoundedCornerShape(2.dp))
      .clickable { onClick() },
    contentAlignment = Alignment.TopEnd,
  ) {
    // Loads the thumbnail form of the URL and shows the empty drawable while loading or when
    // loading fails.
    AsyncImage(
      model = imageThumb(item.url),
      contentDescription = null,
      modifier = Modifier.fillMaxSize(),
      placeholder = painterResource(R.drawable.empty),
      error = painterResource(R.drawable.empty),
      fallback = painterResource(R.drawable.empty),
      contentScale = ContentScale.Crop,
    )

    // A 30dp box in the top-end corner centres the 20dp tick icon, leaving a margin from the cell
    // edges.
    Box(
      modifier = Modifier
        .size(30.dp),
      contentAlignment = Alignment.Center,
    ) {
      Image(
        painter = painterResource(
          if (item.selected) R.drawable.select else R.drawable.unselect
        ),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
      )
    }
  }
}

@Composable
private fun DownloadBottomBar(
  selectedCount: Int,
  selectAll: Boolean,
  onSelectAllClick: () -> Unit,
  onDownloadClick: () -> Unit,
  modifier: Modifier = Modifier,
) {
  Column(
    modifier = modifier
      .fillMaxWidth()
      .background(colorResource(R.color.color_FFFFFF)),
  ) {
    HorizontalDivider(
      thickness = 0.5.dp,
      color = colorResource(R.color.color_DCDCDC)
    )

    Row(
      modifier = Modifier
        .fillMaxWidth()
        .height(54.dp)
        .navigationBarsPadding(),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Left half of the bar toggles every item through onSelectAllClick.
      Row(
        modifier = Modifier
          .weight(1f)
          .height(54.dp)
          .clickable { onSelectAllClick() },
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          text = "全选",
          fontSize = getDisplayService().getFontSize(17f).sp,
          color = colorResource(R.color.color_000000),
        )

        Image(
          painter = painterResource(
            if (selectAll) R.drawable.toggle_red else R.drawable.toggle_gray
          ),
          contentDescription = null,
          modifier = Modifier
            .padding(start = 8.dp)
            .size(18.dp),
        )
      }

      // Right half turns grey when nothing is ticked but stays clickable; the page's handler then
      // shows a toast.
      Box(
        modifier = Modifier
          .weight(1f)
          .height(54.dp)
          .background(
            if (selectedCount > 0) {
              colorResource(R.color.color_C40000)
            } else {
              colorResource(R.color.color_606060)
            }
          )
          .clickable { onDownloadClick() },
        contentAlignment = Alignment.Center,
      ) {
        Text(
          text = if (selectedCount > 0) "开始下载($selectedCount)" else "开始下载",
          fontSize = getDisplayService().getFontSize(17f).sp,
          fontWeight = FontWeight.Bold,
          color = colorResource(R.color.color_save_text),
        )
      }
    }
  }
}

@Composable
private fun DownloadingMask(
  done: Int,
  total: Int,
  modifier: Modifier = Modifier,
) {
  // The empty click handler consumes taps, so the grid and the bar cannot be used while the mask
  // is showing.
  Box(
    modifier = modifier
      .background(colorResource(R.color.color_333333).copy(alpha = 0.3f))
      .clickable {},
    contentAlignment = Alignment.Center,
  ) {
    Column(
      modifier = Modifier
        .padding(bottom = 70.dp)
        .width(110.dp)
        .height(100.dp)
        .clip(RoundedCornerShape(5.dp))
        .background(colorResource(R.color.color_000000).copy(alpha = 0.9f)),
      horizontalAlignment = Alignment.CenterHorizontally,
      verticalArrangement = Arrangement.Center,
    ) {
      Text(
        text = "$done/$total",
        modifier = Modifier.padding(bottom = 9.dp),
        fontSize = getDisplayService().getFontSize(17f).sp,
        color = colorResource(R.color.color_save_text),
      )
      Text(
        text = "下载中...",
        fontSize = getDisplayService().getFontSize(14f).sp,
        color = colorResource(R.color.color_save_text),
      )
    }
  }
}

/**
 * Downloads the ticked images one after another and publishes progress through the state holders
 * it receives; on full success it goes back after a short pause.
 */
internal suspend fun runDownload(
  context: android.content.Context,
  images: MutableState<List<DownloadImageItem>>,
  downloading: MutableState<Boolean>,
  downloadDoneCount: MutableIntState,
  downloadTotalCount: MutableIntState,
  onBack: State<() -> Unit>,
) {
  // URLs are trimmed and blank ones dropped; parsing already skips blank URLs, so this mainly
  // guards the count used for progress.
  val downloadList = images.value
    .filter { it.selected }
    .map { toHttpUrl(it.url) }
    .filter { it.isNotBlank() }

  if (downloadList.isEmpty()) {
    Uni.showToast("请选择照片")
    return
  }

  // For example, 5 URLs with one failure end at 5/5, because every attempt counts, and then show a
  // toast with 4 successes and 1 failure.
  downloading.value = true
  downloadDoneCount.intValue = 0
  downloadTotalCount.intValue = downloadList.size
  var failCount = 0

  try {
    // Items run one at a time: each download and album save finishes before the next one starts.
    downloadList.forEachIndexed { index, imageUrl ->
      val ok = downloadImageToCache(context, imageUrl, index).let { absolutePath ->
        if (absolutePath.isBlank()) {
          false
        } else {
          saveImageToAlbum(absolutePath)
        }
      }
      if (!ok) failCount += 1
      // Counts attempts rather than successes, so the mask always reaches total/total.
      downloadDoneCount.intValue = index + 1
      // A short pause between items that also gives a cancellation point.
      delay(20)
    }

    // Only a run with no failures leaves the page; after any failure the page stays open with the
    // selection intact.
    if (failCount > 0) {
      Uni.showFailToast("成功${downloadList.size - failCount}张，失败${failCount}张")
    } else {
      Uni.showSuccessToast("下载成功")
      delay(1000)
      onBack.value.invoke()
    }
  } catch (e: Exception) {
    // Cancellation is rethrown so the coroutine ends as cancelled; other errors are logged and
    // reported with one toast.
    if (e is CancellationException) throw e
    logger.error("[SoldAlbumDownload] download failed", e.message)
    Uni.showFailToast("下载失败")
  } finally {
    downloading.value = false
    downloadDoneCount.intValue = 0
    downloadTotalCount.intValue = 0
  }
}

/**
 * Bridges the callback API into a suspend call: await suspends until either callback completes the
 * deferred.
 */
private suspend fun saveImageToAlbum(imagePath: String): Boolean {
  val result = CompletableDeferred<Boolean>()
  Uni.saveImageToPhotosAlbum(
    filePath = imagePath,
    success = { result.complete(true) },
    fail = { result.complete(false) }
  )
  return result.await()
}

/**
 * Key priority is imgList, then list, then data. A present key with a null value returns null even
 * when a lower-priority key holds data.
 */
private fun readRouteImages(params: Map<String, Any?>): List<DownloadImageItem>? {
  val raw = when {
    params.containsKey("imgList") -> params["imgList"]
    params.containsKey("list") -> params["list"]
    params.containsKey("data") -> params["data"]
    else -> null
  } ?: return null

  // The sort is stable by sortIndex then orderIndex; for example, sortIndex 2, 0, 0 at positions
  // 0, 1, 2 gives the order position 1, position 2, position 0.
  return parseImageList(raw)
    .sortedWith(compareBy<DownloadImageItem> { it.sortIndex }.thenBy { it.orderIndex })
}

/**
 * A map is unwrapped recursively through imgList or list; otherwise its url becomes a single item.
 * A plain URL string is neither a JSON object nor a JSON array, so it yields an empty list.
 */
private fun parseImageList(value: Any?): List<DownloadImageItem> {
  val node = asMap(value)
  if (node != null) {
    if (node.containsKey("imgList")) return parseImageList(node["imgList"])
    if (node.containsKey("list")) return parseImageList(node["list"])
    val single = asString(node["url"]).trim()
    return if (single.isBlank()) emptyList() else listOf(
      DownloadImageItem(url = single, orderIndex = 0, sortIndex = 0, selected = false)
    )
  }

  // index is the position in the raw list, counting skipped entries, so orderIndex values can have
  // gaps.
  return asValueList(value).mapIndexedNotNull { index, item ->
    when (item) {
      is String -> {
        val text = item.trim()
        if (text.isBlank()) null
        else DownloadImageItem(url = text, orderIndex = index, sortIndex = index, selected = false)
      }
      else -> {
        // Elements that are neither strings nor maps become an empty map and are then skipped for
        // having no url.
        val map = asMap(item) ?: emptyMap()
        val url = asString(map["url"]).trim()
        if (url.isBlank()) {
          null
        } else {
          DownloadImageItem(
            url = url,
            orderIndex = index,
            sortIndex = asInt(map["sortIndex"], index),
            selected = false,
          )
        }
      }
    }
  }
}

private fun toHttpUrl(url: String): String {
  return url.trim()
}

/**
 * A blank URL gives an empty model. Otherwise a processing query parameter is appended, joined
 * with & when the URL already has a query and with ? when it does not.
 */
private fun imageThumb(url: String): String {
  val source = url.trim()
  if (source.isBlank()) return ""
  return if (source.contains("?")) "$source&x-oss-process=style/suoluetu-sm"
  else "$source?x-oss-process=style/suoluetu-sm"
}

/**
 * The query is cut off and the text lowercased before matching; for example, "A.PNG?x=1" gives
 * "png", and any other ending gives "jpg".
 */
private fun parseExt(url: String): String {
  val lower = url.substringBefore('?').lowercase()
  return when {
    lower.endsWith(".jpeg") -> "jpeg"
    lower.endsWith(".png") -> "png"
    lower.endsWith(".jpg") -> "jpg"
    else -> "jpg"
  }
}

/**
 * Returns the absolute path of the downloaded file, or an empty string on a blank URL, a non-200
 * response or any exception.
 */
private suspend fun downloadImageToCache(
  context: android.content.Context,
  url: String,
  index: Int
): String {
  val source = url.trim()
  if (source.isBlank()) return ""

  return withContext(Dispatchers.IO) {
    val ext = parseExt(source)
    val dir = File(context.cacheDir, "sold_album_download")
    if (!dir.exists()) dir.mkdirs()

    // The timestamp and batch index in the name keep files from one run, and from repeated runs,
    // apart.
    val file = File(dir, "download_${System.currentTimeMillis()}_${index}.$ext")
    var conn: HttpURLConnection? = null
    try {
      conn = (URL(source).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 30000
        instanceFollowRedirects = true
      }

      // Returns before the output stream is opened, so a failed response creates no file.
      if (conn.responseCode != HttpURLConnection.HTTP_OK) return@withContext ""

      // Both streams are closed by use, even if copying throws.
      FileOutputStream(file).use { output ->
        conn.inputStream.use { input -> input.copyTo(output) }
      }

      file.absolutePath
    } catch (e: Exception) {
      logger.error("[SoldAlbumDownload] downloadImageToCache failed", e.message)
      ""
    } finally {
      // Disconnects on every path, including the early non-200 return.
      conn?.disconnect()
    }
  }
}

/**
 * Map keys are turned into strings and nested JSON values normalised; a string is parsed as a JSON
 * object, and any parse failure gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
  if (value == null || value == JSONObject.NULL) return null
  return when (value) {
    is Map<*, *> -> value.entries.associate { entry -> entry.key.toString() to normalizeJsonValue(entry.value) }
    is JSONObject -> value.toMapValue()
    is String -> runCatching { JSONObject(value.trim()).toMapValue() }.getOrNull()
    else -> null
  }
}

/**
 * Lists, arrays, JSONArray and JSON-array strings all become plain lists; anything else, including
 * an invalid JSON string, gives an empty list.
 */
private fun asValueList(value: Any?): List<Any?> {
  if (value == null || value == JSONObject.NULL) return emptyList()
  return when {
    value is List<*> -> value.map(::normalizeJsonValue)
    value is Array<*> -> value.toList().map(::normalizeJsonValue)
    value is JSONArray -> value.toListValue()
    value is String -> runCatching { JSONArray(value.trim()).toListValue() }.getOrDefault(emptyList())
    else -> emptyList()
  }
}

/**
 * Only strings, numbers and booleans are converted; maps, lists and other types give the default.
 */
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
 * Numbers are truncated (2.9 gives 2), booleans give 1 or 0, and non-numeric strings give the
 * default.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
  if (value == null || value == JSONObject.NULL) return defaultValue
  return when (value) {
    is Number -> value.toInt()
    is String -> value.trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (value) 1 else 0
    else -> defaultValue
  }
}

/**
 * LinkedHashMap keeps the JSON key order.
 */
private fun JSONObject.toMapValue(): Map<String, Any?> {
  val output = LinkedHashMap<String, Any?>()
  keys().forEach { key -> output[key] = normalizeJsonValue(opt(key)) }
  return output
}

private fun JSONArray.toListValue(): List<Any?> =
  (0 until length()).map { index -> normalizeJsonValue(opt(index)) }

/**
 * Turns JSONObject.NULL into null and nested JSON into Kotlin maps and lists recursively, so the
 * parsers above only deal with plain types.
 */
private fun normalizeJsonValue(value: Any?): Any? {
  return when (value) {
    null, JSONObject.NULL -> null
    is JSONObject -> value.toMapValue()
    is JSONArray -> value.toListValue()
    else -> value
  }
}
