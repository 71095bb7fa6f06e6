/*
 * Shows a page of vehicle photos in a three-column grid where the user picks images and starts a
 * batch download, with a progress overlay while a download runs. The page parameters are parsed
 * once per params map into a sorted image list, accepting nested maps, JSON, lists, arrays or
 * strings. Selection lives in one mutable list that is replaced on each toggle, so Compose
 * recomposes the grid and the bottom bar. The download action passes several checks and a confirm
 * dialog, then launches downloadSelectedImages with the shared progress states. Helpers at the end
 * build thumbnail URLs, pick a file extension and copy a remote or local image into the app cache.
 */
package cn.valrorio.shop.pages.shop.car.download

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import cn.valrorio.shop.R
import cn.valrorio.shop.utils.safeAsyncImageModel
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

private const val IMAGE_PREVIEW_ROUTE = "pages/common/image_preview/image_preview"

@Composable
fun ShopCarDownloadPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (url: String, params: Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Parsing runs again only when a different params map arrives, not on every recomposition.
    val pageParams = remember(params) { params.toCarDownloadParams() }
    // Keyed on pageParams, so new parameters reset the list and drop any selection the user made.
    val images = remember(pageParams) { mutableStateOf(pageParams.images) }
    val isDownloading = remember { mutableStateOf(false) }
    val downloadIndex = remember { mutableIntStateOf(0) }
    val downloadTotal = remember { mutableIntStateOf(0) }

    // Both values are derived again on every recomposition. allSelected is false for an empty
    // list, so select-all then shows the gray toggle, and tapping it maps over nothing.
    val selectedCount = images.value.count { it.selected }
    val allSelected = images.value.isNotEmpty() && selectedCount == images.value.size

    // Only the presence of the "imgList" key is checked. A key whose value parses to nothing still
    // opens the page with an empty grid rather than backing out.
    LaunchedEffect(pageParams.hasImageList) {
        if (!pageParams.hasImageList) {
            Uni.showFailToast("参数错误")
            onBack()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            NavBar(
                title = "车辆照片",
                showBack = true,
                onBackClick = onBack
            )

            // weight(1f) lets the grid take all the height left above the bottom bar, and it
            // scrolls inside that space.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(start = 7.5.dp, top = 7.5.dp, end = 7.5.dp, bottom = 0.dp),
                verticalArrangement = Arrangement.spacedBy(7.5.dp),
                horizontalArrangement = Arrangement.spacedBy(7.5.dp)
            ) {
                // copy keeps url and orderIndex, so the key of an item stays stable while its
                // selection flips.
                items(
                    images.value,
                    key = { item -> "${item.orderIndex}_${item.url}" }
                ) { item ->
                    DownloadImageCell(
                        item = item,
                        onPreview = { openImagePreview(item, images, onNavigate) },
                        onSelect = {
                            images.value = images.value.map {
                                // Identity comparison flips only the instance this cell was built
                                // with. Two entries that are equal by value still toggle
                                // independently.
                                if (it === item) it.copy(selected = !it.selected) else it
                            }
                        }
                    )
                }
            }

            // onDownload checks in order: an empty selection gives a toast, a running download is
            // silently ignored, and a refused save permission gives a toast. Only after all three
            // does the confirm dialog appear.
            DownloadBottomBar(
                selectedCount = selectedCount,
                selectAll = allSelected,
                onSelectAll = {
                    val newSelected = !allSelected
                    images.value = images.value.map { it.copy(selected = newSelected) }
                },
                onDownload = {
                    if (selectedCount == 0) {
                        Uni.showToast("请选择照片")
                    } else if (isDownloading.value) {
                        // A download is already running; ignore the tap.
                    } else if (!Uni.requestSavePhotoPermission()) {
                        Uni.showToast("请授予相册权限")
                    } else {
                        Uni.showModal(
                            content = "确定下载吗？",
                            cancelText = "取消",
                            confirmText = "确定",
                            success = { result ->
                                if (result.confirm) {
                                    // The selection is snapshotted at confirm time, so toggles
                                    // made during the download do not change the batch.
                                    val selected = images.value.filter { it.selected }
                                    // The coroutine belongs to the composition scope and is
                                    // cancelled if this page leaves composition.
                                    scope.launch { downloadSelectedImages(selected, onBack, isDownloading, downloadIndex, downloadTotal, context) }
                                }
                            }
                        )
                    }
                }
            )
        }

        // Drawn after the Column in the same Box, so it covers the grid and the bar. It shows the
        // index and total written by the download routine.
        if (isDownloading.value) {
            DownloadingMask(
                index = downloadIndex.intValue,
                total = downloadTotal.intValue
            )
        }
    }
}

@Composable
private fun DownloadImageCell(
    item: DownloadImageItem,
    onPreview: () -> Unit,
    onSelect: () -> Unit
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(4f / 3f)
    ) {
        // The grid loads a thumbnail variant of the URL, capped at 512 px each way, rather than
        // the full image.
        AsyncImage(
            model = safeAsyncImageModel(
                data = withThumbnailStyle(item.url),
                maxWidth = 512,
                maxHeight = 512
            ),
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .clickable(onClick = onPreview),
            contentScale = ContentScale.Crop
        )

        // A 40dp touch area around the 20dp icon keeps selection taps apart from the preview click
        // on the image.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(40.dp)
                .clickable(onClick = onSelect),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(if (item.selected) R.drawable.select else R.drawable.unselect_shop),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        }
    }
}

@Composable
private fun DownloadBottomBar(
    selectedCount: Int,
    selectAll: Boolean,
    onSelectAll: () -> Unit,
    onDownload: () -> Unit
) {
    // enabled changes only the look and label. The click still reaches onDownload, which handles
    // zero with a toast.
    val enabled = selectedCount > 0

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .navigationBarsPadding()
    ) {
        HorizontalDivider(
            thickness = 0.5.dp,
            color = colorResource(R.color.color_DCDCDC)
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .background(colorResource(R.color.color_FFFFFF))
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
                    text = "全选",
                    color = colorResource(R.color.color_000000),
                    fontSize = 17.sp
                )
                Image(
                    painter = painterResource(
                        if (selectAll) R.drawable.toggle_red else R.drawable.toggle_gray
                    ),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(start = 7.5.dp)
                        .size(17.5.dp)
                )
            }

            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(54.dp)
                    .background(
                        if (enabled) Color(0xFFC40000) else colorResource(R.color.color_606060)
                    )
                    .clickable(onClick = onDownload),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With 3 selected this reads "开始下载(3)", and with none it reads "开始下载".
                Text(
                    text = "开始下载" + if (enabled) "($selectedCount)" else "",
                    color = Color.White,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

@Composable
private fun DownloadingMask(
    index: Int,
    total: Int
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x4D333333)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .padding(bottom = 70.dp)
                .size(width = 110.dp, height = 100.dp)
                .background(Color(0xE6000000)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Shows progress such as "2/5" from the values passed in.
            Text(
                text = "$index/$total",
                color = colorResource(R.color.color_FFFFFF),
                fontSize = 17.sp,
                modifier = Modifier.padding(bottom = 9.dp)
            )
            Text(
                text = "下载中...",
                color = colorResource(R.color.color_FFFFFF),
                fontSize = 14.sp
            )
        }
    }
}

private fun Map<String, Any?>.toCarDownloadParams(): CarDownloadParams {
    // Images may sit under a "data" map or at the top level. If "data" is missing or is not a map,
    // the receiver itself is used.
    val data = asParamMap(get("data")) ?: this
    val hasImageList = data.containsKey("imgList")
    // Items sort by sortIndex, then by their position in the source. For example,
    // [{url:a,sortIndex:2},{url:b},{url:c,sortIndex:"1"}] gives sortIndex values 2, 0 and 1, so
    // the order becomes b, c, a.
    val images = parseImageList(data["imgList"])
        .sortedWith(
            compareBy<DownloadImageItem> { it.sortIndex }
                .thenBy { it.orderIndex }
        )
    return CarDownloadParams(
        hasImageList = hasImageList,
        images = images
    )
}

@Suppress("UNCHECKED_CAST")
private fun asParamMap(value: Any?): Map<String, Any?>? {
    // Only the Map type is checked. Keys are not verified to be Strings, so the cast warning is
    // suppressed.
    return value as? Map<String, Any?>
}

private fun parseImageList(value: Any?): List<DownloadImageItem> {
    // Each entry yields zero or more items, so the results are flattened. List and Array entries
    // pass their position as orderIndex, and a null or unknown value yields no images.
    return when (value) {
        null -> emptyList()
        is JSONArray -> List(value.length()) { index -> parseImageEntry(value.opt(index), index) }.flatten()
        is JSONObject -> {
            // An object with "list" is a wrapper and is recursed into. Otherwise it is a single
            // entry at index 0.
            if (value.has("list")) parseImageList(value.opt("list"))
            else parseImageEntry(value, 0)
        }
        is List<*> -> value.mapIndexed { index, entry -> parseImageEntry(entry, index) }.flatten()
        is Array<*> -> value.toList().mapIndexed { index, entry -> parseImageEntry(entry, index) }.flatten()
        is Map<*, *> -> {
            if (value.containsKey("list")) parseImageList(value["list"])
            else parseImageEntry(value, 0)
        }
        is String -> parseStringImageList(value)
        else -> emptyList()
    }
}

private fun parseImageEntry(value: Any?, index: Int): List<DownloadImageItem> {
    return when (value) {
        is JSONObject -> {
            // A missing url gives null, which becomes "" and drops the entry. A numeric or boolean
            // url is kept as text.
            val url = value.opt("url").toText()
            if (url.isBlank()) emptyList()
            else listOf(
                DownloadImageItem(
                    url = url,
                    sortIndex = value.opt("sortIndex").toIntValue(0),
                    orderIndex = index
                )
            )
        }
        is Map<*, *> -> {
            val url = value["url"].toText()
            if (url.isBlank()) emptyList()
            else listOf(
                DownloadImageItem(
                    url = url,
                    sortIndex = value["sortIndex"].toIntValue(0),
                    orderIndex = index
                )
            )
        }
        is String -> {
            val url = value.trim()
            when {
                url.isBlank() -> emptyList()
                // A string that looks like JSON is parsed again, so one entry can expand into
                // several items. Their orderIndex then comes from the nested array, not from
                // index.
                url.startsWith("[") || url.startsWith("{") -> parseStringImageList(url)
                else -> listOf(
                    DownloadImageItem(
                        url = url,
                        orderIndex = index
                    )
                )
            }
        }
        else -> emptyList()
    }
}

private fun parseStringImageList(value: String): List<DownloadImageItem> {
    val text = value.trim()
    if (text.isBlank()) return emptyList()
    // Malformed JSON such as "[abc" makes the constructor throw, and that yields an empty list
    // instead of an error.
    return try {
        when {
            text.startsWith("[") -> parseImageList(JSONArray(text))
            text.startsWith("{") -> parseImageList(JSONObject(text))
            else -> listOf(
                DownloadImageItem(
                    url = text
                )
            )
        }
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * Turns any value into text. Null becomes "", and every other type uses its own string form.
 */
private fun Any?.toText(): String {
    return when (this) {
        null -> ""
        is String -> this
        is Number -> toString()
        is Boolean -> if (this) "true" else "false"
        else -> toString()
    }
}

/**
 * Numbers are truncated, so 2.9 becomes 2. The string "3" parses to 3, while "3.5" or any other
 * value falls back to defaultValue.
 */
private fun Any?.toIntValue(defaultValue: Int): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: defaultValue
        else -> defaultValue
    }
}

private fun withThumbnailStyle(value: String): String {
    if (value.isBlank()) return value
    // "a.jpg" becomes "a.jpg?x-oss-process=…", and "a.jpg?v=1" becomes
    // "a.jpg?v=1&x-oss-process=…", keeping the existing query.
    val separator = if (value.contains("?")) "&" else "?"
    return "$value${separator}x-oss-process=style/suoluetu-sm"
}

internal fun toHttpUrl(url: String): String {
    return if (url.startsWith("https://")) {
        "http://${url.removePrefix("https://")}"
    } else {
        url
    }
}

internal fun parseExt(url: String): String {
    val raw = url.substringBefore("?").substringAfterLast('.', "").lowercase()
    return when (raw) {
        "jpg", "png", "jpeg" -> raw
        else -> "jpg"
    }
}

internal fun downloadImageToCache(
    context: Context,
    url: String,
    ext: String,
    index: Int
): String {
    val raw = url.trim()
    if (raw.isBlank()) return ""
    // Local paths are returned as they are, with no copy into the cache.
    toLocalPath(raw).takeIf { it.isNotBlank() }?.let { return it }
    // Any other scheme, or a relative path, returns "", the same value used for failure.
    if (!(raw.startsWith("http://") || raw.startsWith("https://"))) return ""

    // The timestamp plus the batch index keeps file names distinct within one batch and across
    // batches.
    val target = File(context.cacheDir, "download_${System.currentTimeMillis()}_$index.$ext")
    val connection = (URL(raw).openConnection() as HttpURLConnection).apply {
        connectTimeout = 15000
        readTimeout = 30000
        // HttpURLConnection follows redirects only within the same protocol, so a redirect from
        // http to https ends as a non-200 response.
        instanceFollowRedirects = true
    }
    return try {
        // Any status other than 200 returns "". The return still passes through finally, so the
        // connection is closed.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) return ""
        // Both streams are closed by use, even when the copy throws. Any exception then turns into
        // "".
        FileOutputStream(target).use { output ->
            connection.inputStream.use { input ->
                input.copyTo(output)
            }
        }
        target.absolutePath
    } catch (_: Exception) {
        ""
    } finally {
        connection.disconnect()
    }
}

private fun toLocalPath(url: String): String {
    return when {
        url.startsWith("file://") -> Uri.parse(url).path.orEmpty()
        url.startsWith("/") -> url
        else -> ""
    }
}
