/*
 * Shows a battery report page whose content comes from loosely typed route parameters: a web page
 * for a link report, or a vertical list of images. resolveBatteryReportPageParams and
 * resolveBatteryReport turn maps, JSONObject values, and JSON or URL strings into page parameters
 * through the as* helpers. The composable then picks BatteryReportWebView or BatteryReportImages
 * from the result. The share action runs onShareClick, which posts the bill and user ids and turns
 * the response data into a BatteryShareInfo with toBatteryShareInfo. Only after that does it open
 * the drawer built by openShareDrawer. The page keeps the WebView it gets back and destroys it
 * when it leaves composition.
 */
package cn.valrorio.shop.pages.shop.car.battery_report

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.components.ImagePreviewDialog
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import cn.valrorio.core.services.httpManager
import cn.valrorio.shop.R
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private const val WX_SCENE_SESSION = 0
private const val WX_SCENE_TIMELINE = 1

/**
 * 车辆电池报告详情页。
 * 支持分享、加载状态和按顺序渲染图片。
 */
@Composable
fun ShopCarBatteryReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Parsing runs again only when the params map changes, so recompositions reuse the same parsed
    // parameters.
    val pageParams = remember(params) { resolveBatteryReportPageParams(params) }
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val coroutineScope = rememberCoroutineScope()
    val drawerController = remember { ShareDrawerController() }
    // Holds the WebView reported by BatteryReportWebView so the dispose step below can reach it;
    // it stays null while images are shown.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Index of the image tapped for preview; null means the preview dialog is closed.
    val previewIndex = remember { mutableStateOf<Int?>(null) }

    LaunchedEffect(pageParams) {
        // The page leaves with a toast only when there is neither a bill id above zero nor report
        // content. A report with content but no bill id still opens, but sharing then stops at the
        // bill check in onShareClick.
        if (pageParams.billId <= 0 && !pageParams.hasReportContent) {
            Uni.showFailToast("参数错误")
            onBack()
        }
    }

    // Keyed on Unit, so the cleanup runs once, when the page leaves composition, and not on every
    // recomposition.
    DisposableEffect(Unit) {
        onDispose {
            // 页面销毁时释放 WebView
            webView.value?.destroy()
            webView.value = null
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NavBar(
                title = "新能源车电池报告详情",
                rightText = "分享",
                rightTextColor = colorResource(R.color.color_333333),
                rightTextFontSize = 16,
                onBackClick = onBack,
                onRightClick = {
                    onShareClick(
                        params = pageParams,
                        scope = coroutineScope,
                        controller = drawerController
                    )
                }
            )

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_FFFFFF)),
                contentAlignment = Alignment.TopStart
            ) {
                // The web view is used only for a "link" report with a non-blank link; otherwise a
                // non-empty image list is shown, and if both checks fail the area under the nav
                // bar stays empty.
                if (pageParams.batteryReport.name == "link" && pageParams.link.isNotBlank()) {
                    BatteryReportWebView(
                        url = resolveBatteryReportH5Url(pageParams.link),
                        isDarkMode = isDarkMode,
                        onWebViewReady = { webView.value = it },
                        modifier = Modifier.fillMaxSize()
                    )
                } else if (pageParams.imageList.isNotEmpty()) {
                    BatteryReportImages(
                        imageList = pageParams.imageList,
                        onPreview = { index -> previewIndex.value = index },
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }
        }

        ShareDrawer(controller = drawerController)
        // The dialog shows only while an index is set and images exist; coerceIn keeps the index
        // inside the list, e.g. index 5 with three images opens the third.
        previewIndex.value?.takeIf { pageParams.imageList.isNotEmpty() }?.let { index ->
            ImagePreviewDialog(
                urls = pageParams.imageList,
                initialIndex = index.coerceIn(0, pageParams.imageList.lastIndex),
                onDismiss = { previewIndex.value = null }
            )
        }
    }
}

/** 打开底部分享菜单。 */
private fun openShareDrawer(
    controller: ShareDrawerController,
    scope: CoroutineScope,
    info: BatteryShareInfo
) {
    // Both WeChat items start coroutines on the page scope and pass info on unchecked, while the
    // system share and copy items run directly in the click and first check href.
    controller.open(
        ShareDrawerOptions(
            items = listOf(
                ShareDrawerItem(
                    id = "wechat_friend",
                    label = "微信好友",
                    iconRes = R.drawable.wx,
                    onClick = { scope.launch { shareBatteryReportWebToFriend(info) } }
                ),
                ShareDrawerItem(
                    id = "wechat_timeline",
                    label = "朋友圈",
                    iconRes = R.drawable.pyq,
                    onClick = { scope.launch { shareBatteryReportWebToTimeline(info) } }
                ),
                ShareDrawerItem(
                    id = "wxwork",
                    label = "企业微信",
                    iconRes = R.drawable.wxwork,
                    onClick = {
                        if (info.href.isBlank()) {
                            // A blank href ends with a toast, so neither the system share nor the
                            // clipboard ever receives an empty link.
                            Uni.showToast("暂无可分享链接")
                            return@ShareDrawerItem
                        }
                        Uni.showToast("请在系统分享面板选择企业微信")
                        shareService.share(
                            SharePlatform.SYSTEM,
                            ShareContent(
                                type = ShareType.LINK,
                                title = info.title,
                                summary = info.summary,
                                href = info.href,
                                imageUrl = info.imageUrl
                            )
                        )
                    }
                ),
                ShareDrawerItem(
                    id = "copy_link",
                    label = "复制链接",
                    iconRes = R.drawable.copy,
                    onClick = {
                        if (info.href.isBlank()) {
                            Uni.showToast("暂无可复制链接")
                            return@ShareDrawerItem
                        }
                        Uni.setClipboardData(info.href)
                        Uni.showSuccessToast("复制成功")
                    }
                )
            )
        )
    )
}

/** 请求分享信息后打开分享面板。 */
private fun onShareClick(
    params: BatteryReportPageParams,
    scope: CoroutineScope,
    controller: ShareDrawerController
) {
    // Both guards run before any request: a bill id or user id of zero or less ends with a toast
    // and no network call.
    if (params.billId <= 0) {
        Uni.showToast("缺少车辆信息")
        return
    }
    val userId = userService.user.userId
    if (userId <= 0) {
        Uni.showToast("用户信息缺失")
        return
    }
    // The request runs on the page's remembered scope, so it is cancelled when the page leaves
    // composition.
    scope.launch {
        Uni.showLoading("请稍候...")
        try {
            val data = mapOf(
                "userId" to userId,
                "billId" to params.billId
            )
            // A failed request or a failed cast jumps to the catch below, which hides the loading
            // indicator and shows the generic network message.
            val result = httpManager.post<Map<String, Any?>>("bill/get/share/batteryReportToken", data) as Map<String, Any?>
            // Loading is hidden as soon as a response arrives, so every exit after this point
            // leaves no indicator behind.
            Uni.hideLoading()

            // Success means 200, read from "code" or else "status". Any other value shows the
            // server's "msg" when it is a string, number or boolean, and the default text
            // otherwise.
            if (responseCode(result) != 200) {
                Uni.showFailToast(asString(result["msg"], "网络异常，请稍后再试"))
                return@launch
            }

            val shareInfo = toBatteryShareInfo(result["data"])
            // Data counts as empty only when href, title and summary are all blank; an image URL
            // alone does not open the drawer.
            if (shareInfo.href.isBlank() && shareInfo.title.isBlank() && shareInfo.summary.isBlank()) {
                Uni.showToast("暂无可分享内容")
                return@launch
            }

            openShareDrawer(controller, scope, shareInfo)
        } catch (_: Exception) {
            Uni.hideLoading()
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/** 图片型电池报告按数组顺序纵向渲染。 */
@Composable
private fun BatteryReportImages(
    imageList: List<String>,
    onPreview: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF))
    ) {
        // Keys join index and URL so a URL repeated in the list still gets unique keys, e.g. the
        // same image at positions 0 and 2 gives "0-url" and "2-url".
        itemsIndexed(
            items = imageList,
            key = { index, item -> "$index-$item" }
        ) { index, item ->
            BatteryReportImageItem(imageList, onPreview).item(this, index)
        }
        // One extra item follows the last image.
        item {
            `lambda-1408532504`()
        }
    }
}

/** 网页型电池报告容器。 */
@Composable
private fun BatteryReportWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on url, so a new url resets the flag and the loading text shows again until the new
    // page is revealed.
    var isWebViewReady by remember(url) { mutableStateOf(false) }
    // The url most recently handed to loadUrl, so in-page navigation is not undone on update.
    val loadedUrl = remember { arrayOf(url) }
    Box(
        modifier = modifier
            .background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // The text is drawn beneath the WebView in the same box, and stays visible while the
        // WebView is transparent.
        if (!isWebViewReady) {
            Text(
                text = "加载中...",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp
            )
        }

        // factory runs once when the WebView is created, while update runs after it and on every
        // recomposition, so the dark-mode settings are applied in both.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // The view starts fully transparent and is made visible only through
                    // revealBatteryReportWebView after a page finishes, so the loading text is
                    // what shows first.
                    alpha = 0f
                    setBatteryReportBackground(isDarkMode)

                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    // A wide viewport with overview mode makes the page zoom out to fit its
                    // content width to the screen.
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    configureBatteryReportForceDark(isDarkMode)

                    webViewClient = object : WebViewClient() {
                        // Every page start, including in-page navigation, clears the ready flag so
                        // the loading text can show again.
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            super.onPageStarted(view, url, favicon)
                            isWebViewReady = false
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            // With no view to reveal, the flag stays false.
                            if (view == null) return
                            revealBatteryReportWebView(view) {
                                isWebViewReady = true
                            }
                        }
                    }

                    // loadedUrl already holds this same url, so the first update pass does not
                    // load it a second time.
                    loadUrl(url)
                    // Passing the instance up lets the page destroy it on dispose; update repeats
                    // the call so the page always holds the current instance.
                    onWebViewReady(this)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                webView.setBatteryReportBackground(isDarkMode)
                webView.configureBatteryReportForceDark(isDarkMode)
                if (loadedUrl[0] != url) {
                    // Only a url different from the last one handed to loadUrl triggers a reload;
                    // pages the WebView navigates to on its own are never compared, so
                    // recompositions do not pull it back.
                    loadedUrl[0] = url
                    // Cancelling any running view animation and setting alpha to 0 makes the new
                    // page start hidden, the same way the first one did.
                    webView.animate().cancel()
                    webView.alpha = 0f
                    webView.loadUrl(url)
                }
                onWebViewReady(webView)
            }
        )
    }
}

/**
 * Forwards to revealWebViewAfterFirstVisualFrame with onReady unchanged; onPageFinished uses it to
 * set the ready flag.
 */
internal fun revealBatteryReportWebView(
    webView: WebView,
    onReady: () -> Unit
) {
    webView.revealWebViewAfterFirstVisualFrame(onReady = onReady)
}

private fun WebView.setBatteryReportBackground(isDarkMode: Boolean) {
    // This color shows behind a page that has not painted yet: gray (39, 39, 39) in dark mode,
    // white otherwise.
    setBackgroundColor(if (isDarkMode) Color.rgb(39, 39, 39) else Color.WHITE)
}

private fun WebView.configureBatteryReportForceDark(isDarkMode: Boolean) {
    // forceDark is set only on API 29 and above; on older versions dark mode changes only the
    // background color.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDarkMode) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
    }
}

/** 将路由参数转换为页面内部参数，并兼容 data 包裹。 */
private fun resolveBatteryReportPageParams(params: Map<String, Any?>): BatteryReportPageParams {
    // If "data" holds a map, a JSONObject or a JSON object string, that object replaces the whole
    // parameter map, and top-level keys are then ignored.
    val source = asMap(params["data"]) ?: params

    // The report is looked up under "batteryReport", then "battery_report", then "report". The
    // elvis chain skips only null, so a present but empty first key hides the later ones.
    return BatteryReportPageParams(
        billId = asLong(source["billId"]),
        batteryReport = resolveBatteryReport(source["batteryReport"] ?: source["battery_report"] ?: source["report"])
    )
}

/** 兼容对象、序列化字符串和链接字符串。 */
private fun resolveBatteryReport(rawValue: Any?): BatteryReportData {
    // JSONObject.NULL is treated like a missing value and gives an empty report.
    if (rawValue == null || rawValue == JSONObject.NULL) return BatteryReportData()
    // A string is tried as a JSON object, then as a JSON array, and is kept as plain text if both
    // fail; values that are not strings pass through unchanged.
    val parsed = when (rawValue) {
        is String -> rawValue.trim().let { value ->
            if (value.isBlank()) return BatteryReportData()
            JSONObject.NULL
                .let { runCatching { JSONObject(value) }.getOrNull() ?: runCatching { JSONArray(value) }.getOrNull() }
                ?: value
        }
        else -> rawValue
    }
    val objectValue = asMap(parsed)
    if (objectValue != null) {
        // A "name" of "link" selects link type, and every other name, including a missing one,
        // selects "img". E.g. {"name":"img","value":"[\"a.png\",\"b.png\"]"} gives img with two
        // entries.
        val type = if (asString(objectValue["name"]) == "link") "link" else "img"
        val values = asStringList(objectValue["value"])
        // asStringList drops blank entries, so the first entry is blank only when the list is
        // empty, and that case gives an empty report.
        return if (values.firstOrNull().orEmpty().isBlank()) BatteryReportData() else BatteryReportData(type, values)
    }

    val value = asString(parsed).trim()
    return if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
        BatteryReportData("link", listOf(value))
    } else {
        BatteryReportData()
    }
}

/** 将接口分享内容补齐后用于微信分享。 */
private fun toBatteryShareInfo(input: Any?): BatteryShareInfo {
    val parsed = when (input) {
        is String -> input.trim().let { value ->
            if (value.startsWith("http://", ignoreCase = true) || value.startsWith("https://", ignoreCase = true)) {
                // A URL string becomes the share link alone, with a blank title, summary and
                // image.
                return BatteryShareInfo(href = value)
            }
            // Other strings are tried as a JSON object; if that fails, asMap below also fails on
            // the raw string, and the result is an empty BatteryShareInfo.
            runCatching { JSONObject(value) }.getOrNull() ?: input
        }
        else -> input
    }
    val data = asMap(parsed) ?: return BatteryShareInfo()
    // The image is the first non-blank value of "imageUrl", "img" and "mpImageUrl", in that order.
    val imageUrl = asString(data["imageUrl"])
        .ifBlank { asString(data["img"]) }
        .ifBlank { asString(data["mpImageUrl"]) }
    val href = asString(data["href"]).ifBlank {
        val value = asString(input)
        value.takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }.orEmpty()
    }
    // Summary falls back from "summary" to "desc"; the title has no fallback and may stay blank.
    return BatteryShareInfo(
        href = href,
        title = asString(data["title"]),
        summary = asString(data["summary"]).ifBlank { asString(data["desc"]) },
        imageUrl = imageUrl
    )
}

/** PDF 链接统一转到 PDF H5 页面。 */
private fun resolveBatteryReportH5Url(link: String): String {
    return if (link.contains(".pdf", ignoreCase = true)) {
        "https://www.report-viewer.example/pdf/pdf.html?url=${URLEncoder.encode(link, "UTF-8")}"
    } else {
        link
    }
}

private fun responseCode(data: Map<String, Any?>): Int {
    // "status" is the fallback when "code" is missing or not numeric, and 0 when both are, so a
    // body with only status 200 still counts as success.
    return asInt(data["code"], asInt(data["status"]))
}

/**
 * Map keys are turned into strings with toString, so a null key becomes "null" and keys that print
 * the same keep the last value. Anything else that is not a JSONObject or a JSON object string, a
 * JSONArray included, gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap(value)
        is String -> runCatching { toMap(JSONObject(value)) }.getOrNull()
        else -> null
    }
}

/**
 * Copies one level deep in the object's key order; nested objects and arrays stay as JSONObject
 * and JSONArray, which the other helpers accept.
 */
private fun toMap(json: JSONObject): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        val value = json.opt(key)
        // JSONObject.NULL becomes Kotlin null so callers can test with == null.
        result[key] = if (value == JSONObject.NULL) null else value
    }
    return result
}

/**
 * Entries are trimmed and blank ones dropped; nested containers become "" through asString and are
 * dropped as well, e.g. ["a", " ", {}] gives ["a"].
 */
private fun toStringList(array: JSONArray): List<String> = buildList {
    for (index in 0 until array.length()) {
        asString(array.opt(index)).trim().takeIf { it.isNotBlank() }?.let { add(it) }
    }
}

private fun asStringList(value: Any?): List<String> {
    return when (value) {
        is List<*> -> value.mapNotNull { item -> asString(item).trim().takeIf { it.isNotBlank() } }
        is JSONArray -> toStringList(value)
        is String -> {
            val text = value.trim()
            if (text.isBlank()) return emptyList()
            // Text that does not parse as a JSON array becomes a single entry, e.g. "a.png" gives
            // ["a.png"].
            runCatching { toStringList(JSONArray(text)) }.getOrElse { listOf(text) }
        }
        else -> emptyList()
    }
}

/**
 * Only strings, numbers and booleans convert; everything else gives the default, e.g.
 * asString(200) is "200" and asString(listOf(1)) is "".
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Strings are read as whole numbers first, then as decimals cut toward zero, so "12.9" gives 12;
 * true gives 1 and false gives 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.toLongOrNull() ?: value.toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Same rules as asLong but for Int, e.g. "200", 200.0 and "200.7" all give 200.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull() ?: value.toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (value) 1 else 0
        else -> defaultValue
    }
}
