/*
 * Shows a page where the user picks images from a list passed in the route params, then saves the
 * chosen ones to the photo album. readRouteImages parses the params once into DownloadImageItem
 * entries sorted by sortIndex and then orderIndex. The params may be maps, lists, arrays, JSON
 * objects, JSON arrays or JSON strings. The page keeps the list, the select-all flag and the
 * download counters in remembered state, and both grid taps and the select-all toggle rewrite the
 * whole list. After the user confirms, each selected URL goes through downloadImageToCache on the
 * IO dispatcher and then saveImageToAlbum, in order, while a full-screen mask shows progress and
 * blocks touches.
 */
package cn.valrorio.book.pages.book.car.album.download

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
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
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 页面：汽车相册下载
 *
 * 下载成功后返回上一页。
 */
@Composable
fun Download(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Passes everything to CashbookCarAlbumDownloadDownloadPage with the default Modifier; the
    // three wrappers below do exactly the same.
    CashbookCarAlbumDownloadDownloadPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun DownloadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCarAlbumDownloadDownloadPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookCarAlbumDownloadPageBuilder(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCarAlbumDownloadDownloadPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun BookCarAlbumDownloadDownloadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    CashbookCarAlbumDownloadDownloadPage(params = params, onBack = onBack, onNavigate = onNavigate)
}

@Composable
fun CashbookCarAlbumDownloadDownloadPage(
    params: Map<String, Any?> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Navigation bar height; the grid pads by it and the bottom bar grows by it, so neither sits
    // under the system bar.
    val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // Guards the parse: LaunchedEffect restarts whenever params changes, but only the first run
    // reads the list, so later params are ignored and the user's selections are kept.
    val inited = remember { mutableStateOf(false) }
    val images = remember { mutableStateOf<List<DownloadImageItem>>(emptyList()) }
    val selectAll = remember { mutableStateOf(false) }
    val downloading = remember { mutableStateOf(false) }
    val progress = remember { mutableIntStateOf(0) }
    val total = remember { mutableIntStateOf(0) }
    // Lets delayed callers, such as the modal callback and the code after the 1 s delay, invoke
    // the newest onBack rather than the one captured at first composition.
    val latestOnBack = rememberUpdatedState(onBack)

    LaunchedEffect(params) {
        if (inited.value) return@LaunchedEffect
        inited.value = true
        // Null only when none of imgList, list or data is present, or the chosen key maps to null;
        // a present but empty list gives an empty grid and stays on the page.
        val list = readRouteImages(params) ?: run {
            Uni.showFailToast("页面参数错误")
            latestOnBack.value()
            return@LaunchedEffect
        }
        images.value = list
        // The flag follows whatever selected values the parsed items carry, and it is false for an
        // empty list.
        selectAll.value = list.isNotEmpty() && list.all { it.selected }
    }
    DisposableEffect(Unit) {
        onDispose { }
    }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(title = "照片下载", onBackClick = latestOnBack.value)
            DownloadImageGrid(
                modifier = Modifier.weight(1f),
                images = images.value,
                bottomInset = bottomInset,
                onItemClick = { item ->
                    val nextList = images.value.map {
                        // Matching on both url and orderIndex lets the same URL at two positions
                        // toggle independently, because orderIndex is the item's position in the
                        // parsed source list.
                        if (it.url == item.url && it.orderIndex == item.orderIndex) it.copy(selected = !it.selected) else it
                    }
                    images.value = nextList
                    selectAll.value = nextList.isNotEmpty() && nextList.all { it.selected }
                }
            )
        }
        // Declared after the Column inside the Box, so it overlays the bottom of the grid; the
        // grid's bottom padding keeps the last row reachable.
        DownloadBottomBar(
            modifier = Modifier.align(Alignment.BottomCenter),
            selectedCount = images.value.count { it.selected },
            selectAll = selectAll.value,
            bottomInset = bottomInset,
            onSelectAll = {
                val nextSelect = !selectAll.value
                selectAll.value = nextSelect && images.value.isNotEmpty()
                images.value = images.value.map { it.copy(selected = nextSelect) }
            },
            onDownload = {
                val selectedCount = images.value.count { it.selected }
                if (selectedCount <= 0) {
                    Uni.showToast("请选择照片")
                    return@DownloadBottomBar
                }
                if (downloading.value) return@DownloadBottomBar
                Uni.showModal(
                    title = "提示",
                    content = "确定下载吗？",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "确定"
                ) { result ->
                    if (!result.confirm) return@showModal
                    // Runs in the composition scope, so leaving the page cancels the loop; the
                    // rethrow below keeps that cancellation from being reported as a failure.
                    scope.launch {
                        // Reads the selection again here, at confirm time. URLs are trimmed and
                        // blanks are dropped, which is why the emptiness check repeats.
                        val urls = images.value.filter { it.selected }.map { toHttpUrl(it.url) }.filter { it.isNotBlank() }
                        if (urls.isEmpty()) {
                            Uni.showToast("请选择照片")
                            return@launch
                        }
                        downloading.value = true
                        progress.intValue = 0
                        total.intValue = urls.size
                        try {
                            // Images are fetched and saved one at a time. downloadImageToCache
                            // returns an empty string instead of throwing on failure, so a failed
                            // image is skipped and progress still advances. With 3 URLs the mask
                            // reads 1/3, 2/3, 3/3 whether or not the second one failed.
                            urls.forEachIndexed { index, url ->
                                val filePath = downloadImageToCache(context, url, index)
                                if (filePath.isNotBlank()) saveImageToAlbum(filePath)
                                progress.intValue = index + 1
                                // Short suspension between items; it is also a point where
                                // cancellation can take effect.
                                delay(20)
                            }
                            Uni.showSuccessToast("下载成功")
                            delay(1000)
                            latestOnBack.value()
                        } catch (e: Exception) {
                            // Rethrowing keeps structured cancellation intact. Without it, leaving
                            // mid-download would log an error and show the failure toast.
                            if (e is CancellationException) throw e
                            logger.error("[CarAlbumDownload] download failed", e.message)
                            Uni.showFailToast("下载失败")
                        } finally {
                            // Resetting in finally clears the mask on every exit path, so the next
                            // run starts from 0 of 0.
                            downloading.value = false
                            progress.intValue = 0
                            total.intValue = 0
                        }
                    }
                }
            }
        )
        // Drawn last so it covers both the grid and the bottom bar.
        if (downloading.value) {
            DownloadingMask(
                modifier = Modifier.fillMaxSize(),
                progress = progress.intValue,
                total = total.intValue
            )
        }
    }
}

/**
 * Lays out a plain scrolling Column of Rows rather than a lazy list, so every cell is composed at
 * once. Ten images become rows of 4, 4 and 2, and the short last row is left-aligned because of
 * Arrangement.Start.
 */
@Composable
private fun DownloadImageGrid(
    modifier: Modifier,
    images: List<DownloadImageItem>,
    bottomInset: androidx.compose.ui.unit.Dp,
    onItemClick: (DownloadImageItem) -> Unit
) {
    val scrollState = rememberScrollState()
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(scrollState)
            .padding(bottom = 54.dp + bottomInset + 30.dp)
    ) {
        images.chunked(GRID_COLUMNS).forEach { rowItems ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                rowItems.forEach { item ->
                    DownloadImageCell(
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .size(DOWNLOAD_CELL_SIZE),
                        item = item,
                        onClick = { onItemClick(item) }
                    )
                }
            }
        }
    }
}

/**
 * Shows a cropped thumbnail with a tick icon in a 30dp box at the top-end corner; the whole cell
 * is the click target.
 */
@Composable
private fun DownloadImageCell(
    modifier: Modifier,
    item: DownloadImageItem,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(2.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopEnd
    ) {
        // Loads imageThumb's processed URL, not the original; the same empty drawable is used
        // while loading, on error and as the fallback.
        AsyncImage(
            model = imageThumb(item.url),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            fallback = painterResource(id = R.drawable.empty),
            error = painterResource(id = R.drawable.empty),
            placeholder = painterResource(id = R.drawable.empty)
        )
        Box(
            modifier = Modifier.size(30.dp),
            contentAlignment = Alignment.Center
        ) {
            Image(
                modifier = Modifier.size(20.dp),
                painter = painterResource(id = if (item.selected) R.drawable.select else R.drawable.unselect),
                contentDescription = null
            )
        }
    }
}

/**
 * Splits the bar into two equal-weight halves: the select-all toggle and the download button. The
 * outer row is 54dp plus the inset, with the inset as bottom padding, so the 54dp content sits
 * above the navigation bar.
 */
@Composable
private fun DownloadBottomBar(
    modifier: Modifier,
    selectedCount: Int,
    selectAll: Boolean,
    bottomInset: androidx.compose.ui.unit.Dp,
    onSelectAll: () -> Unit,
    onDownload: () -> Unit
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_FFFFFF))
    ) {
        HorizontalDivider(thickness = 0.5.dp, color = colorResource(id = R.color.color_DCDCDC))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp + bottomInset)
                .padding(bottom = bottomInset),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(54.dp)
                    .clickable(onClick = onSelectAll),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    modifier = Modifier.padding(start = 25.dp),
                    text = "全选",
                    color = colorResource(id = R.color.color_000000),
                    fontSize = getDisplayService().getFontSize(17.5f).sp
                )
                Image(
                    modifier = Modifier
                        .padding(start = 7.5.dp)
                        .size(17.5.dp),
                    painter = painterResource(id = if (selectAll) R.drawable.toggle_red else R.drawable.toggle_gray),
                    contentDescription = null
                )
            }
            // Stays clickable when nothing is selected; the page's onDownload turns that case into
            // a toast. The colour and the label both switch on selectedCount, so 3 selected shows
            // the count 3 in the label.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(54.dp)
                    .background(
                        colorResource(
                            id = if (selectedCount > 0) R.color.color_C40000 else R.color.color_606060
                        )
                    )
                    .clickable(onClick = onDownload),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (selectedCount > 0) "开始下载($selectedCount)" else "开始下载",
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(17.5f).sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * The empty clickable consumes taps, so the grid and bar underneath cannot react while a download
 * is running. The counter reads progress over total, for example 2/5.
 */
@Composable
private fun DownloadingMask(
    modifier: Modifier,
    progress: Int,
    total: Int
) {
    Box(
        modifier = modifier
            .background(colorResource(id = R.color.color_333333).copy(alpha = 0.3f))
            .clickable(onClick = {}),
        contentAlignment = Alignment.Center
    ) {
        // The 70dp bottom padding lifts the card above the screen centre.
        Column(
            modifier = Modifier
                .padding(bottom = 70.dp)
                .width(110.dp)
                .height(100.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(id = R.color.color_000000).copy(alpha = 0.9f)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                modifier = Modifier.padding(bottom = 9.dp),
                text = "$progress/$total",
                color = colorResource(id = R.color.color_save_text),
                fontSize = getDisplayService().getFontSize(17f).sp
            )
            Text(
                text = "下载中...",
                color = colorResource(id = R.color.color_save_text),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}

/**
 * Turns the callback-based album save into a suspend call that waits for whichever callback
 * completes the deferred first. If neither callback fires, await stays suspended until the
 * coroutine is cancelled.
 */
private suspend fun saveImageToAlbum(filePath: String): Boolean {
    val deferred = CompletableDeferred<Boolean>()
    Uni.saveImageToPhotosAlbum(
        filePath = filePath,
        success = { deferred.complete(true) },
        fail = { deferred.complete(false) }
    )
    return deferred.await()
}

/**
 * Uses only the first present key, in the order imgList, list, data, even if its value turns out
 * empty. The sort is by sortIndex, with orderIndex breaking ties. For example, items at positions
 * 0, 1, 2 with sortIndex 2, 0, 0 come out in the order 1, 2, 0.
 */
private fun readRouteImages(params: Map<String, Any?>): List<DownloadImageItem>? {
    val rawList = when {
        params.containsKey("imgList") -> params["imgList"]
        params.containsKey("list") -> params["list"]
        params.containsKey("data") -> params["data"]
        else -> null
    } ?: return null
    return parseImageList(rawList).sortedWith(compareBy<DownloadImageItem> { it.sortIndex }.thenBy { it.orderIndex })
}

/**
 * A map holding imgList or list is unwrapped recursively; any other map becomes one item from its
 * url, with both indexes 0. A string is first tried as a JSON object and then as a JSON array, so
 * a bare URL string that is neither gives an empty list.
 */
private fun parseImageList(value: Any?): List<DownloadImageItem> {
    val valueMap = asMap(value)
    if (valueMap != null) {
        if (valueMap.containsKey("imgList")) return parseImageList(valueMap["imgList"])
        if (valueMap.containsKey("list")) return parseImageList(valueMap["list"])
        val url = asString(valueMap["url"]).trim()
        return if (url.isBlank()) emptyList() else listOf(DownloadImageItem(url = url, sortIndex = 0, orderIndex = 0))
    }
    // Example: ["a", {"url":"b","sortIndex":"-1"}, 5] gives a(sort 0, order 0) and b(sort -1,
    // order 1). The number 5 becomes an empty map and is dropped, and after sorting b comes first.
    return asValueList(value).mapIndexedNotNull { index, item ->
        when (item) {
            is String -> {
                val url = item.trim()
                if (url.isBlank()) null else DownloadImageItem(url = url, sortIndex = index, orderIndex = index)
            }
            else -> {
                val itemMap = asMap(item) ?: emptyMap()
                val url = asString(itemMap["url"]).trim()
                // sortIndex falls back to the list position when it is missing or not parseable;
                // orderIndex is always the position.
                if (url.isBlank()) null else DownloadImageItem(url = url, sortIndex = asInt(itemMap["sortIndex"], index), orderIndex = index)
            }
        }
    }
}

/**
 * Adds the image-processing style parameter, joined with & when the URL already has a query and
 * with ? otherwise. A blank input gives an empty string.
 */
private fun imageThumb(url: String): String {
    val rawUrl = url.trim()
    if (rawUrl.isBlank()) return ""
    return if (rawUrl.contains("?")) "$rawUrl&x-oss-process=style/suoluetu-sm" else "$rawUrl?x-oss-process=style/suoluetu-sm"
}

/**
 * Only trims; any scheme or encoding is left as it is.
 */
private fun toHttpUrl(url: String): String {
    return url.trim()
}

/**
 * Drops the query, lowercases and checks the suffix; an unrecognised suffix falls back to jpg. For
 * example, "A.PNG?x=1" gives png.
 */
private fun parseExt(url: String): String {
    val raw = url.substringBefore('?').lowercase(Locale.ROOT)
    return when {
        raw.endsWith(".jpeg") -> "jpeg"
        raw.endsWith(".png") -> "png"
        raw.endsWith(".jpg") -> "jpg"
        else -> "jpg"
    }
}

/**
 * Writes to a subfolder of the app cache and returns the absolute path only after the full body
 * has been copied. A blank URL, a non-200 status or any exception gives an empty string.
 */
private suspend fun downloadImageToCache(context: Context, url: String, index: Int): String {
    val rawUrl = url.trim()
    if (rawUrl.isBlank()) return ""
    return withContext(Dispatchers.IO) {
        var filePath = ""
        val ext = parseExt(rawUrl)
        val cacheDir = File(context.cacheDir, "car_album_download")
        // The mkdirs result is not checked; if the folder is missing, opening the output stream
        // throws, and the catch turns that into an empty result.
        if (!cacheDir.exists()) cacheDir.mkdirs()
        // The timestamp plus the index keeps names distinct across runs and within a run, even
        // when two files are created in the same millisecond.
        val target = File(cacheDir, "download_${System.currentTimeMillis()}_$index.$ext")
        var conn: HttpURLConnection? = null
        try {
            val connection = URL(rawUrl).openConnection() as HttpURLConnection
            conn = connection
            connection.apply {
                // Limits are in milliseconds: 15 s to connect and 30 s for each read.
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = true
            }
            // Only exactly 200 counts as success. This early return still passes through finally,
            // so the connection is disconnected.
            if (connection.responseCode != 200) return@withContext ""
            // Both streams are closed by use, in reverse order, even if the copy throws.
            FileOutputStream(target).use { output ->
                connection.inputStream.use { input ->
                    input.copyTo(output)
                }
            }
            filePath = target.absolutePath
        } catch (e: Exception) {
            logger.error("[CarAlbumDownload] downloadImageToCache failed", e.message)
        } finally {
            conn?.disconnect()
        }
        filePath
    }
}

/**
 * Returns null for null, JSONObject.NULL, unparseable strings and any other type. Map keys become
 * strings via toString, so a null key becomes "null", and values are normalised.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is Map<*, *> -> value.entries.associate { (key, item) -> key.toString() to normalizeJsonValue(item) }
        is JSONObject -> toMapValue(value)
        is String -> runCatching { toMapValue(JSONObject(value.trim())) }.getOrNull()
        else -> null
    }
}

/**
 * Same shape as asMap, but every failure gives an empty list, which callers can iterate without a
 * null check.
 */
private fun asValueList(value: Any?): List<Any?> {
    if (value == null || value == JSONObject.NULL) return emptyList()
    return when (value) {
        is List<*> -> value.map { normalizeJsonValue(it) }
        is Array<*> -> value.toList().map { normalizeJsonValue(it) }
        is JSONArray -> toListValue(value)
        is String -> runCatching { toListValue(JSONArray(value.trim())) }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * Numbers and booleans are stringified, so a url given as 123 becomes "123"; maps and lists fall
 * back to the default.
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
 * Numbers truncate, so 2.9 gives 2. Strings are trimmed and parsed, so "7 " gives 7 and "x" gives
 * the default. Booleans map to 1 or 0.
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

private fun toMapValue(json: JSONObject): Map<String, Any?> {
    // LinkedHashMap keeps the keys in the order JSONObject.keys() yields them.
    val map = LinkedHashMap<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = normalizeJsonValue(json.opt(key))
    }
    return map
}

private fun toListValue(json: JSONArray): List<Any?> {
    // Index-based opt, so every slot maps to one element, with JSON null becoming null.
    return (0 until json.length()).map { normalizeJsonValue(json.opt(it)) }
}

// JSONObject/JSONArray 递归转为 Map/List，JSONObject.NULL 转为 null
private fun normalizeJsonValue(value: Any?): Any? {
    // Other values, including Kotlin Maps and Lists, pass through unchanged; asMap and asValueList
    // normalise those when they are reached.
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is JSONObject -> toMapValue(value)
        is JSONArray -> toListValue(value)
        else -> value
    }
}

/**
 * Four of these cells plus their 6dp start gaps make a 369dp row.
 */
private val DOWNLOAD_CELL_SIZE = 86.25f.dp
/**
 * Row width for images.chunked in the grid.
 */
private const val GRID_COLUMNS = 4
/**
 * Shared by the per-image download failure and the overall download failure.
 */
private val logger = Logger("CarAlbumDownload")
