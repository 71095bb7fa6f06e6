/*
 * Shows a mileage record detail screen built from navigation parameters. The parameters are
 * normalised into a bill id and a record that holds either a link or a list of images. The body
 * then shows a WebView for a link, or a scrollable image list with a full-screen preview. The
 * Share action first asks the server for share data for the current user and bill, then opens a
 * drawer whose items pass that data to share helpers, the system share sheet or the clipboard.
 * Loose converters at the end of the file turn maps, JSONObjects, JSON strings and numbers into
 * typed values, and they fall back to empty or zero values instead of throwing.
 */
package cn.valrorio.shop.pages.shop.car.mileagerecord

import android.os.Build
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.components.ImagePreviewDialog
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.kamelImageReloads
import cn.valrorio.common.utils.refreshKamelImage
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import cn.valrorio.core.services.httpManager
import cn.valrorio.shop.R
import io.kamel.image.KamelImageBox
import io.kamel.image.asyncPainterResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

private const val WX_SCENE_SESSION = 0
private const val WX_SCENE_TIMELINE = 1

/**
 * Entry composable for the page. It remembers the parsed params (recomputed only when the params
 * map changes), the drawer controller, the WebView handle used for teardown, and the index of the
 * image being previewed.
 */
@Composable
fun ShopCarMileagerecordPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val pageParams = remember(params) { params.toMileagerecordPageParams() }
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val scope = rememberCoroutineScope()
    val shareDrawerController = remember { ShareDrawerController() }
    // Holds the WebView handed back by MileagerecordWebView so the dispose effect below can
    // destroy it. It is reassigned on every AndroidView update, not only when the view is created.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Null means no preview is open. A tap on an image stores its list index, and the dialog below
    // clamps that index into range.
    val previewIndex = remember { mutableStateOf<Int?>(null) }

    // Builds the four drawer items for one fetched share payload. The first two run their share
    // helpers inside a coroutine launched in the page scope. The other two run at once and refuse
    // to act when href is blank. A payload with only a title or summary can still open the drawer,
    // but those two items then only show a toast.
    fun openShareDrawer(
        shareDrawerController: ShareDrawerController,
        scope: CoroutineScope,
        shareInfo: MileagerecordShareInfo
    ) {
        shareDrawerController.open(
            ShareDrawerOptions(
                items = listOf(
                    ShareDrawerItem(
                        id = "wechat_friend",
                        label = "微信好友",
                        iconRes = R.drawable.wx,
                        onClick = {
                            scope.launch {
                                shareWebToFriend(shareInfo)
                            }
                        }
                    ),
                    ShareDrawerItem(
                        id = "wechat_timeline",
                        label = "朋友圈",
                        iconRes = R.drawable.pyq,
                        onClick = {
                            scope.launch {
                                shareWebToTimeline(shareInfo)
                            }
                        }
                    ),
                    ShareDrawerItem(
                        id = "wxwork",
                        label = "企业微信",
                        iconRes = R.drawable.wxwork,
                        onClick = {
                            if (shareInfo.href.isBlank()) {
                                Uni.showToast("暂无可分享链接")
                            } else {
                                Uni.showToast("请在系统分享面板选择企业微信")
                                // Sends a LINK payload through the system share sheet. The toast
                                // just before it tells the user which target to pick there.
                                shareService.share(
                                    SharePlatform.SYSTEM,
                                    ShareContent(
                                        type = ShareType.LINK,
                                        title = shareInfo.title,
                                        summary = shareInfo.summary,
                                        href = shareInfo.href,
                                        imageUrl = shareInfo.imageUrl
                                    )
                                )
                            }
                        }
                    ),
                    ShareDrawerItem(
                        id = "copy_link",
                        label = "复制链接",
                        iconRes = R.drawable.copy,
                        onClick = {
                            if (shareInfo.href.isBlank()) {
                                Uni.showToast("暂无可复制链接")
                            } else {
                                Uni.setClipboardData(shareInfo.href)
                                Uni.showSuccessToast("复制成功")
                            }
                        }
                    )
                )
            )
        )
    }

    // Validates locally before any network call: a non-positive bill id or user id stops here with
    // a toast, so the request is sent only when both ids are positive. A page opened with report
    // content but no bill id can therefore display the record but cannot share it.
    fun onShareClick(
        pageParams: MileagerecordPageParams,
        scope: CoroutineScope,
        shareDrawerController: ShareDrawerController
    ) {
        if (pageParams.billId <= 0) {
            Uni.showToast("缺少车辆信息")
            return
        }

        val userId = userService.getUser().userId
        if (userId <= 0) {
            Uni.showToast("用户信息缺失")
            return
        }

        // The request runs in the composition scope, so it is cancelled if the page leaves
        // composition. Loading is hidden on both the success path and the exception path before
        // any toast is shown.
        scope.launch {
            Uni.showLoading("请稍候...")
            try {
                val response = httpManager.post<Map<String, Any?>>(
                    url = "bill/get/share/mileagerecordToken",
                    data = mapOf(
                        "userId" to userId,
                        "billId" to pageParams.billId
                    )
                )
                Uni.hideLoading()

                // responseCode reads code and falls back to status, then to 0. A response carrying
                // neither field is therefore treated as a failure and shows msg or the default
                // text.
                if (response.responseCode() != 200) {
                    Uni.showFailToast(response["msg"].asString("网络异常，请稍后再试"))
                    return@launch
                }

                // data may be a map, a JSON string or a bare URL. A value that cannot be parsed
                // yields an all-blank share info, which the next check rejects.
                val shareInfo = response["data"].toMileagerecordShareInfo()
                // The drawer opens if any one of href, title or summary is present. An imageUrl on
                // its own is not enough.
                if (shareInfo.href.isBlank() && shareInfo.title.isBlank() && shareInfo.summary.isBlank()) {
                    Uni.showToast("暂无可分享内容")
                    return@launch
                }

                openShareDrawer(shareDrawerController, scope, shareInfo)
            } catch (exception: Exception) {
                Uni.hideLoading()
                Uni.showFailToast("网络异常，请稍后再试")
            }
        }
    }

    // Runs once per parsed params value. It leaves the page only when there is neither a positive
    // bill id nor report content, so a page with content but no bill id stays open for viewing.
    LaunchedEffect(pageParams) {
        if (pageParams.billId <= 0 && !pageParams.hasReportContent) {
            Uni.showFailToast("页面参数错误")
            onBack()
        }
    }

    // Keyed on Unit, so it fires only when the page leaves composition. Destroying the view frees
    // the WebView the inner composable created, and clearing the state drops the reference to it.
    DisposableEffect(Unit) {
        onDispose {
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
            // The right-side text acts as the share button, and the back arrow calls the caller's
            // onBack directly.
            NavBar(
                title = "里程记录详情",
                rightText = "分享",
                rightTextColor = colorResource(R.color.color_333333),
                rightTextFontSize = 16,
                onRightClick = { onShareClick(pageParams, scope, shareDrawerController) },
                onBackClick = onBack
            )

            // weight(1f) lets the body take all the height left below the nav bar inside the
            // Column.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_FFFFFF)),
                contentAlignment = Alignment.TopStart
            ) {
                // The link branch wins when the record is named link and the link is non-blank.
                // Otherwise images show if any exist. When neither holds, the body stays an empty
                // white box.
                when {
                    pageParams.mileagerecord.name == "link" && pageParams.link.isNotBlank() -> {
                        MileagerecordWebView(
                            url = pageParams.link.toMileagerecordLinkPath(),
                            isDarkMode = isDarkMode,
                            onWebViewReady = { webView.value = it },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    pageParams.imageList.isNotEmpty() -> {
                        MileagerecordImages(
                            imageList = pageParams.imageList,
                            onPreview = { index -> previewIndex.value = index },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
            }
        }

        // Placed after the Column inside the outer Box, so the drawer is drawn on top of the page
        // content.
        ShareDrawer(controller = shareDrawerController)

        // Read into a local so the null check smart-casts. coerceIn keeps a stale index within
        // 0..lastIndex; for example, index 5 with three images becomes 2.
        val currentPreviewIndex = previewIndex.value
        if (currentPreviewIndex != null && pageParams.imageList.isNotEmpty()) {
            ImagePreviewDialog(
                urls = pageParams.imageList,
                initialIndex = currentPreviewIndex.coerceIn(0, pageParams.imageList.lastIndex),
                onDismiss = { previewIndex.value = null }
            )
        }
    }
}

/**
 * Lazy list of image tiles keyed by position plus URL, so the same URL at two indexes stays two
 * distinct items. Each tile keeps its own loading and failure flags, remembered per URL. The list
 * ends with a 20dp trailing spacer.
 */
@Composable
private fun MileagerecordImages(
    imageList: List<String>,
    onPreview: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF))
    ) {
        itemsIndexed(
            items = imageList,
            key = { index, url -> "$index-$url" }
        ) { index, url ->
            var isLoading by remember(url) { mutableStateOf(true) }
            var failed by remember(url) { mutableStateOf(false) }
            // A failed tile grows from 160dp to 200dp to fit the two lines of error text.
            val height = if (failed) 200 else 160

            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(height.dp)
                    .background(colorResource(R.color.color_F7F8F9)),
                contentAlignment = Alignment.Center
            ) {
                // The resource key pairs the URL with this URL's entry in kamelImageReloads. A
                // different value there produces a new key, which gives a fresh resource and a new
                // load.
                KamelImageBox(
                    resource = asyncPainterResource(url, key = url to kamelImageReloads[url]),
                    modifier = Modifier
                        .fillMaxSize()
                        .clickable {
                            // On a failed tile, a tap passes the whole list to refreshKamelImage
                            // before opening the preview. The preview opens whether or not the
                            // tile has loaded.
                            if (failed) refreshKamelImage(imageList)
                            onPreview(index)
                        },
                    onLoading = {
                        isLoading = true
                        failed = false
                    },
                    onSuccess = { painter ->
                        isLoading = false
                        failed = false
                        Image(painter, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                    },
                    onFailure = {
                        isLoading = false
                        failed = true
                    },
                    animationSpec = androidx.compose.animation.core.tween(160)
                )
                // The placeholder covers the tile until the first success or failure callback. It
                // is hidden on failure so the error text shows over the grey background.
                if (isLoading && !failed) {
                    Image(
                        painter = painterResource(R.drawable.zhanwei),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                }
                if (failed) {
                    Column(
                        modifier = Modifier.padding(horizontal = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = "图片加载失败",
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = displayService.getFontSize(13f).sp
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "点击重新加载",
                            color = colorResource(R.color.color_001EAA),
                            fontSize = displayService.getFontSize(13f).sp
                        )
                    }
                }
            }
        }
        item {
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

/**
 * Hosts a WebView that stays transparent until a page has produced a visual frame, with a loading
 * text drawn underneath in the meantime. The factory configures the view and loads the first URL
 * once. update reapplies the dark-mode styling on every recomposition and reloads only when url
 * differs from the last URL loaded.
 */
@Composable
private fun MileagerecordWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered with url as key, so it resets to false whenever url changes. The client callbacks
    // below also write to it.
    var webViewLoaded by remember(url) { mutableStateOf(false) }
    // A one-element array remembered without a key, so it survives url changes. The update lambda
    // can compare and overwrite the last loaded URL here without triggering recomposition.
    val loadedUrl = remember { arrayOf(url) }

    Box(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // Drawn before the AndroidView, so while the WebView is transparent the text underneath
        // stays visible.
        if (!webViewLoaded) {
            Text(
                text = "加载中...",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp
            )
        }

        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Starts fully transparent so nothing of the page shows before
                    // revealMileagerecordWebView runs after the first visual frame.
                    alpha = 0f
                    setMileagerecordBackground(isDarkMode)
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    configureMileagerecordForceDark(isDarkMode)
                    // Both onPageFinished and onPageCommitVisible can trigger the reveal, and
                    // whichever comes first sets webViewLoaded. A new page start sets it back to
                    // false.
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(
                            view: WebView?,
                            url: String?,
                            favicon: android.graphics.Bitmap?
                        ) {
                            webViewLoaded = false
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            view?.let { revealMileagerecordWebView(it) { webViewLoaded = true } }
                        }

                        override fun onPageCommitVisible(view: WebView?, url: String?) {
                            view?.let { revealMileagerecordWebView(it) { webViewLoaded = true } }
                        }

                        override fun onReceivedError(
                            view: WebView?,
                            request: android.webkit.WebResourceRequest?,
                            error: android.webkit.WebResourceError?
                        ) {
                            // A null request counts as main frame because null != false is true.
                            // Only errors known to come from subresources leave the loaded flag
                            // alone.
                            if (request?.isForMainFrame != false) {
                                webViewLoaded = false
                            }
                        }

                        override fun onReceivedHttpError(
                            view: WebView?,
                            request: android.webkit.WebResourceRequest?,
                            errorResponse: android.webkit.WebResourceResponse?
                        ) {
                            if (request?.isForMainFrame != false) {
                                webViewLoaded = false
                            }
                        }
                    }
                    loadUrl(url)
                    // Handed to the page right after the first load starts, so the page holds the
                    // view and can destroy it on dispose.
                    onWebViewReady(this)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                webView.setMileagerecordBackground(isDarkMode)
                webView.configureMileagerecordForceDark(isDarkMode)
                if (loadedUrl[0] != url) {
                    loadedUrl[0] = url
                    // Cancels any pending view property animation and hides the view again before
                    // the new URL loads, so the old page is not left showing while the new one
                    // loads.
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
 * Gives the client callbacks in this file one shared reveal entry point. When onReady runs is
 * decided by revealWebViewAfterFirstVisualFrame.
 */
internal fun revealMileagerecordWebView(webView: WebView, onReady: () -> Unit) {
    webView.revealWebViewAfterFirstVisualFrame(
        onReady = onReady
    )
}

/**
 * Dark mode uses a dark grey rgb(0x27, 0x27, 0x27) background and light mode uses white, so the
 * view's own background follows the theme while content loads.
 */
private fun WebView.setMileagerecordBackground(isDarkMode: Boolean) {
    val backgroundColorValue = if (isDarkMode) {
        android.graphics.Color.rgb(0x27, 0x27, 0x27)
    } else {
        android.graphics.Color.WHITE
    }
    setBackgroundColor(backgroundColorValue)
}

/**
 * forceDark is set only on API 29 (Q) and above. On older devices the page keeps its own colours.
 */
private fun WebView.configureMileagerecordForceDark(isDarkMode: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDarkMode) {
            WebSettings.FORCE_DARK_ON
        } else {
            WebSettings.FORCE_DARK_OFF
        }
    }
}

/**
 * Reads from a nested data map when one is present, otherwise from the map itself. The record may
 * arrive under four keys, tried in the order mileagerecord, mileageRecord, mileage_record, report,
 * and the first non-null value wins. For example, a null mileagerecord with a report string uses
 * report. billId is 0 when it is absent or not numeric.
 */
private fun Map<String, Any?>.toMileagerecordPageParams(): MileagerecordPageParams {
    val source = this["data"].asMap() ?: this
    val billId = source["billId"].asLong()
    val rawMileagerecord = source["mileagerecord"]
        ?: source["mileageRecord"]
        ?: source["mileage_record"]
        ?: source["report"]
    return MileagerecordPageParams(billId, resolveMileagerecord(rawMileagerecord))
}

// Accepts a map, a JSON string or a bare http(s) URL.
private fun resolveMileagerecord(rawValue: Any?): MileagerecordData {
    // Both Kotlin null and JSON null give an empty record.
    if (rawValue == null || rawValue == JSONObject.NULL) {
        return MileagerecordData()
    }
    var value: Any? = rawValue
    if (rawValue is String) {
        val text = rawValue.trim()
        if (text.isBlank()) {
            return MileagerecordData()
        }
        // A string is tried as a JSON object, then as a JSON array, and is otherwise kept as plain
        // text. An array is not a map, so it falls through to the URL check below, where asString
        // returns an empty string and the result is an empty record.
        value = runCatching { JSONObject(text) }.getOrNull()
            ?: runCatching { JSONArray(text) }.getOrNull()
            ?: text
    }
    val map = value.asMap()
    if (map != null) {
        // Any name other than link, including a missing one, becomes img. asStringList drops blank
        // entries, so the first-value check amounts to the list being non-empty. For example, name
        // link with value ["a.pdf"] gives a one-value link record, while value [] gives an empty
        // record.
        val name = if (map["name"].asString() == "link") "link" else "img"
        val values = map["value"].asStringList()
        return if (values.firstOrNull().orEmpty().isBlank()) {
            MileagerecordData()
        } else {
            MileagerecordData(name, values)
        }
    }
    val link = value.asString().trim()
    return if (link.startsWith("http://", ignoreCase = true) || link.startsWith("https://", ignoreCase = true)) {
        MileagerecordData("link", listOf(link))
    } else {
        MileagerecordData()
    }
}

/**
 * Turns the data of the share response into share fields. A string starting with http(s) becomes
 * href alone, and any other string is parsed as a JSON object if possible. imageUrl falls back
 * through imageUrl, img, then mpImageUrl, and summary falls back to desc. A missing title stays
 * blank.
 */
private fun Any?.toMileagerecordShareInfo(): MileagerecordShareInfo {
    var source: Any? = this
    if (this is String) {
        val text = trim()
        if (text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)) {
            return MileagerecordShareInfo(text)
        }
        runCatching { JSONObject(text) }.getOrNull()?.let { source = it }
    }
    val map = source.asMap() ?: return MileagerecordShareInfo()
    val imageUrl = map["imageUrl"].asString()
        .ifBlank { map["img"].asString() }
        .ifBlank { map["mpImageUrl"].asString() }
    val summary = map["summary"].asString().ifBlank { map["desc"].asString() }
    val href = map["href"].asString().ifBlank {
        source.asString()
            .takeIf { it.startsWith("http://", ignoreCase = true) || it.startsWith("https://", ignoreCase = true) }
            .orEmpty()
    }
    return MileagerecordShareInfo(href, map["title"].asString(), summary, imageUrl)
}

// PDF files are shown through the web PDF viewer page.
private fun String.toMileagerecordLinkPath(): String =
    if (contains(".pdf", ignoreCase = true)) {
        "https://www.app.example/pdf/pdf.html?url=" + URLEncoder.encode(this, "UTF-8")
    } else {
        // Non-PDF links load unchanged. The PDF test above matches .pdf anywhere in the string,
        // query included, ignoring case, and the whole original URL is percent-encoded as a query
        // value.
        this
    }

/**
 * code wins when it parses; status serves only as the default for code, and 0 results when both
 * are missing or non-numeric. For example, {status: "200"} gives 200 through string parsing, and
 * {code: 500, status: 200} gives 500.
 */
private fun Map<String, Any?>.responseCode(): Int = this["code"].asInt(this["status"].asInt())

/**
 * Keys of a generic map are turned into strings, so a null key becomes "null", and when two keys
 * stringify the same, the later entry wins. A string is parsed as a JSON object, and any string
 * that is not an object yields null.
 */
private fun Any?.asMap(): Map<String, Any?>? = when (this) {
    is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
    is JSONObject -> toMap()
    is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
    else -> null
}

/**
 * Copies keys in JSONObject iteration order into an insertion-ordered map. JSON null becomes
 * Kotlin null so callers' null checks treat both alike. Nested objects and arrays are left as
 * JSONObject and JSONArray.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = opt(key)
        result[key] = if (value == JSONObject.NULL) null else value
    }
    return result
}

/**
 * Keeps only entries whose string form is non-blank after trimming. Numbers and booleans are kept
 * as text, while nested objects and nulls have no string form and are dropped.
 */
private fun JSONArray.toStringList(): List<String> = buildList {
    for (index in 0 until length()) {
        opt(index).asString().trim().takeIf { it.isNotBlank() }?.let { add(it) }
    }
}

/**
 * A string that parses as a JSON array is expanded, and any other non-blank string becomes a
 * one-element list. For example, "a.jpg" gives [a.jpg], and a JSON array holding "a" and " " gives
 * [a].
 */
private fun Any?.asStringList(): List<String> = when (this) {
    is List<*> -> mapNotNull { item -> item.asString().trim().takeIf { it.isNotBlank() } }
    is JSONArray -> toStringList()
    is String -> {
        val text = trim()
        if (text.isBlank()) {
            emptyList()
        } else {
            runCatching { JSONArray(text).toStringList() }.getOrElse { listOf(text) }
        }
    }
    else -> emptyList()
}

/**
 * Only strings, numbers and booleans have a string form. Maps, lists, JSON containers, null and
 * JSON null all return defaultValue. Strings are returned untrimmed.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this != null && this != JSONObject.NULL) {
        if (this is String) return this
        if (this is Number || this is Boolean) return toString()
    }
    return defaultValue
}

/**
 * Strings with a fraction are truncated, so "12.9" gives 12. Unparseable strings, null and other
 * types give defaultValue, and true maps to 1.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Follows the same rules as asLong, but for Int. A Number outside the Int range is narrowed by
 * toInt().
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}
