/*
 * Shows a full-screen preview of one image at a time, taken from route parameters, with paging,
 * tap-to-close and an upload that replaces the shown image. The route data is normalised once by
 * readRouteParams, parseUrls and the as* helpers into the URL list, the start index and a listener
 * id. The composable's local state is shared by its nested functions and its layout. The loading
 * flag mirrors the Uni loading overlay so that show and hide calls stay paired, and disposal hides
 * it. After a successful upload, the new URL is fired as a sticky event under the listener id and
 * the page closes through onBack.
 */
package cn.valrorio.book.pages.book.customer.sold_records.img

import cn.valrorio.common.services.OssService
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Used only to record upload failures in uploadImage.
 */
private val logger = Logger("CustomerSoldImg")

/**
 * 客户已售记录图片预览页面
 */
@Composable
fun Img(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Forwards everything to the shared page body and leaves its modifier at the default.
    CashbookCustomerSoldRecordsImgImgPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * 客户已售记录图片预览页面入口
 */
@Composable
fun ImgPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // Same forwarding as Img, so both entry names render the identical page.
    CashbookCustomerSoldRecordsImgImgPage(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun CashbookCustomerSoldRecordsImgImgPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    // The scope is tied to the composition, so leaving the page cancels an upload that is still
    // running.
    val scope = rememberCoroutineScope()
    // Click handlers and the upload coroutine read this holder, so they call the newest onBack
    // instead of the one captured at first composition.
    val latestOnBack = rememberUpdatedState(onBack)
    // Once set, this blocks the route from being parsed again when LaunchedEffect restarts with a
    // new params instance, so later params are ignored.
    var initialized by remember { mutableStateOf(false) }
    // This is the event id that receives the uploaded URL; when it is blank, no event is fired.
    var listenerId by remember { mutableStateOf("") }
    var urls by remember { mutableStateOf<List<String>>(emptyList()) }
    var currentIndex by remember { mutableIntStateOf(0) }
    // This blocks a second upload while one is running and switches the upload button label.
    var uploading by remember { mutableStateOf(false) }
    // This is true only while this page has shown the Uni loading overlay, which keeps show and
    // hide calls balanced.
    var loading by remember { mutableStateOf(false) }

    // Clamps into the list's bounds, with 0 for an empty list: size 3 turns index 5 into 2 and -1
    // into 0.
    fun safeIndex(index: Int, size: Int = urls.size): Int {
        if (size <= 0) return 0
        return index.coerceIn(0, size - 1)
    }

    // The data may be nested under "data" as a map, a JSONObject or a JSON string; otherwise the
    // top-level params are used. A blank callbackId falls back to event. An index of "2.7" becomes
    // 2 and is then clamped to 1 when there are only two URLs.
    fun readRouteParams(params: Map<String, Any>) {
        val data = params["data"].asMap() ?: params
        val parsedUrls = parseUrls(data)
        listenerId = data["callbackId"].asString().trim().ifBlank { data["event"].asString().trim() }
        urls = parsedUrls
        currentIndex = safeIndex(data["index"].asInt(), parsedUrls.size)
    }

    // A second call while the overlay is up does nothing, so overlays never stack.
    fun showLoading(text: String = "加载中...") {
        if (loading) return
        loading = true
        Uni.showLoading(text)
    }

    fun hideLoading() {
        if (!loading) return
        loading = false
        Uni.hideLoading()
    }

    // Paging does not wrap around: moving -1 from index 0 clamps back to 0 and returns early.
    fun move(delta: Int) {
        if (urls.isEmpty()) return
        val nextIndex = safeIndex(currentIndex + delta)
        // 已在首张或末张时图片不会重新加载，不能再显示加载提示
        if (nextIndex == currentIndex) return
        currentIndex = nextIndex
        // The overlay relies on the image's onSuccess or onError callback to hide it again.
        showLoading()
    }

    // The source is trimmed, and a blank path or a call made during an upload is ignored.
    fun uploadImage(source: String) {
        val imageSource = source.trim()
        if (imageSource.isBlank() || uploading) return
        scope.launch {
            uploading = true
            Uni.showLoading("上传中...")
            // Any failure other than cancellation yields "", so one blank check covers both a
            // failed upload and an empty returned URL.
            val url = try {
                withContext(Dispatchers.IO) { OssService.getInstance().uploadImage(imageSource).url }
            } catch (error: Throwable) {
                // The overlay is hidden before rethrowing, because the code after this block does
                // not run on cancellation; rethrowing keeps coroutine cancellation working.
                if (error is CancellationException) {
                    Uni.hideLoading()
                    throw error
                }
                logger.error("[CustomerSoldImg] upload image failed", error.message ?: "")
                ""
            }
            Uni.hideLoading()
            uploading = false
            if (url.isBlank()) {
                Uni.showFailToast("上传失败，请重试")
                return@launch
            }
            // With no images, the upload becomes the only entry. Otherwise it replaces the current
            // entry: urls [a, b] at index 1 become [a, new].
            val next = urls.toMutableList()
            if (next.isEmpty()) {
                next.add(url)
                currentIndex = 0
            } else {
                val index = safeIndex(currentIndex, next.size)
                next[index] = url
                currentIndex = index
            }
            urls = next
            // The listener is notified before the page closes.
            notifyUploadResult(listenerId, url)
            latestOnBack.value()
        }
    }

    // The sheet has one option; tapIndex 0 opens the album limited to one image, and only the
    // first non-blank path is uploaded.
    fun chooseAndUpload() {
        if (uploading) return
        Uni.showActionSheet(
            listOf("从相册选择"),
            "取消",
            success = { result ->
                if (result.tapIndex == 0) {
                    Uni.chooseImage(1, listOf("album"), onSuccess = { paths ->
                        val path = paths.firstOrNull() ?: ""
                        if (path.isNotBlank()) uploadImage(path)
                    })
                }
            }
        )
    }

    // The effect is keyed on params but does its work only once, because of initialized.
    LaunchedEffect(params) {
        if (initialized) return@LaunchedEffect
        initialized = true
        readRouteParams(params)
        // The same data lookup as readRouteParams, repeated here only to check which keys were
        // supplied.
        val data = params["data"].asMap() ?: params
        // The page closes with a toast only when none of the six keys is present, so a lone
        // callbackId is accepted and opens the empty view with upload enabled.
        if (!data.containsKey("urls") &&
            !data.containsKey("url") &&
            !data.containsKey("current") &&
            !data.containsKey("img") &&
            !data.containsKey("callbackId") &&
            !data.containsKey("event")
        ) {
            Uni.showFailToast("页面参数错误")
            latestOnBack.value()
            return@LaunchedEffect
        }
        // The overlay is shown only when there is an image whose load callbacks will hide it.
        if (urls.isNotEmpty()) {
            showLoading()
        }
    }

    // Hides the overlay on disposal so it does not outlive the page.
    DisposableEffect(Unit) {
        onDispose { hideLoading() }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_image_preview_bg)),
        contentAlignment = Alignment.TopStart
    ) {
        if (urls.isNotEmpty()) {
            // This falls back to an empty model if the index and list ever disagree.
            val currentUrl = urls.getOrElse(safeIndex(currentIndex)) { "" }
            // Tapping the image closes the page; Fit keeps the whole image visible.
            AsyncImage(
                model = currentUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { latestOnBack.value() },
                contentScale = ContentScale.Fit,
                onLoading = { showLoading() },
                onSuccess = { hideLoading() },
                onError = {
                    hideLoading()
                    val fallback = removeOssProcess(currentUrl)
                    if (fallback.isNotBlank() && fallback != currentUrl) {
                        // On error, a "?x-oss-process" suffix is cut off and the bare URL replaces
                        // the entry, which starts a new load. A URL that is already bare equals
                        // its fallback, so a second failure stops there.
                        val next = urls.toMutableList()
                        val index = safeIndex(currentIndex, next.size)
                        next[index] = fallback
                        urls = next
                    }
                }
            )
        } else {
            // 没有图片时点击任意区域返回；空状态视图：垂直居中
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable { latestOnBack.value() },
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Companion.CenterHorizontally
            ) {
                // 上方空白区域
                Spacer(modifier = Modifier.Companion.weight(1f))

                Text(
                    text = "暂无图片",
                    color = colorResource(R.color.color_save_text),
                    fontSize = displayService.getFontSize(14f).sp,
                    textAlign = TextAlign.Companion.Center
                )

                // 下方空白区域
                Spacer(modifier = Modifier.Companion.weight(1f))
            }
        }

        // The back button sits top-left, below the status bar inset.
        Row(
            modifier = Modifier
                .statusBarsPadding()
                .padding(start = 8.dp, top = 8.dp)
                .size(40.dp)
                .clickable { latestOnBack.value() },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                symbol = "\ueab4",
                iconSize = 20f,
                iconColor = colorResource(R.color.color_save_text)
            )
        }

        // The label follows the upload state, and taps made during an upload are ignored by
        // chooseAndUpload.
        Text(
            text = if (uploading) "上传中..." else "上传照片",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .statusBarsPadding()
                .padding(top = 12.dp, end = 15.dp)
                .clickable { chooseAndUpload() }
                .padding(horizontal = 8.dp, vertical = 6.dp),
            color = colorResource(R.color.color_save_text),
            fontSize = displayService.getFontSize(16f).sp,
            fontWeight = FontWeight.Bold
        )

        // Paging controls appear only when there are at least two images.
        if (urls.size > 1) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = 34.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                val iconColor = colorResource(R.color.color_save_text)
                Icon(
                    symbol = "\ueab4",
                    iconSize = 18f,
                    iconColor = iconColor,
                    modifier = Modifier
                        .size(44.dp)
                        .clickable { move(-1) }
                        .padding(12.dp)
                )
                // The counter is 1-based: index 0 of 3 images shows "1/3".
                Text(
                    text = "${safeIndex(currentIndex) + 1}/${urls.size}",
                    modifier = Modifier.width(72.dp),
                    color = colorResource(R.color.color_save_text),
                    fontSize = displayService.getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Icon(
                    symbol = "\ueac3",
                    iconSize = 18f,
                    iconColor = colorResource(R.color.color_save_text),
                    modifier = Modifier
                        .size(44.dp)
                        .clickable { move(1) }
                        .padding(12.dp)
                )
            }
        }

        // The spinner shows during image loading or uploading.
        if (loading || uploading) {
            CircularProgressIndicator(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(28.dp),
                color = colorResource(R.color.color_save_text)
            )
        }
    }
}

/**
 * A non-empty "urls" list wins. Otherwise only the first non-blank value among url, current and
 * img is used: {"url": " ", "img": "b"} gives ["b"].
 */
private fun parseUrls(data: Map<String, Any?>): List<String> {
    val urls = data["urls"].asStringList()
    if (urls.isNotEmpty()) return urls
    return listOf("url", "current", "img")
        .mapNotNull { key -> data[key].asString().trim().takeIf { it.isNotBlank() } }
        .take(1)
}

/**
 * Keys are turned into strings. A string is parsed only if it starts with "{", and invalid JSON
 * gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> this.entries.associate { it.key.toString() to it.value }
        is JSONObject -> {
            val json = this
            json.keys().asSequence().associateWith { json.opt(it) }
        }
        is String -> {
            val text = trim()
            if (!text.startsWith("{")) return null
            runCatching {
                val json = JSONObject(text)
                json.keys().asSequence().associateWith { json.opt(it) }
            }.getOrNull()
        }
        else -> null
    }
}

/**
 * This works like asMap for arrays, but yields an empty list instead of null for anything it
 * cannot read.
 */
private fun Any?.asAnyList(): List<Any?> {
    return when (this) {
        is List<*> -> this
        is JSONArray -> {
            val array = this
            List(array.length()) { array.opt(it) }
        }
        is String -> {
            val text = trim()
            if (!text.startsWith("[")) return emptyList()
            runCatching {
                val array = JSONArray(text)
                List(array.length()) { array.opt(it) }
            }.getOrElse { emptyList() }
        }
        else -> emptyList()
    }
}

/**
 * Numbers and Booleans become their text. Null, JSONObject.NULL, maps and lists give the fallback.
 */
private fun Any?.asString(fallback: String = ""): String {
    if (this == null || this == JSONObject.NULL) return fallback
    return when (this) {
        is String -> this
        is Number, is Boolean -> toString()
        else -> fallback
    }
}

/**
 * Numbers are truncated and Booleans map to 1 or 0. Strings are tried as an Int first, then as a
 * truncated Double, so "3.9" becomes 3.
 */
private fun Any?.asInt(fallback: Int = 0): Int {
    if (this == null || this == JSONObject.NULL) return fallback
    return when (this) {
        is Number -> toInt()
        is Boolean -> if (this) 1 else 0
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: fallback
        else -> fallback
    }
}

/**
 * Items are trimmed, and blank or non-scalar items are dropped.
 */
private fun Any?.asStringList(): List<String> =
    asAnyList().mapNotNull { item -> item.asString().trim().takeIf { it.isNotBlank() } }

/**
 * The sticky event carries the URL under both "url" and "value".
 */
private fun notifyUploadResult(callbackId: String, url: String) {
    val id = callbackId.trim()
    if (id.isBlank()) return
    EventUtil.fireSticky(id, mapOf("url" to url, "value" to url))
}

/**
 * Cuts everything from the first "?x-oss-process": "a.jpg?x-oss-process=image/resize" becomes
 * "a.jpg". A parameter that follows "&" is not matched.
 */
private fun removeOssProcess(url: String): String {
    val clean = url.trim()
    if (clean.isBlank()) return ""
    val index = clean.indexOf("?x-oss-process")
    return if (index >= 0) clean.substring(0, index) else clean
}
