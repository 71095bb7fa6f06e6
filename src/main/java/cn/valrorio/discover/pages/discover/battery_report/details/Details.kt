/*
 * Shows a battery report page: it pulls a report id and token out of loosely shaped navigation
 * params, builds the report URL from the token and loads it in a WebView that starts at alpha 0
 * and shows a placeholder until revealWebViewAfterFirstVisualFrame calls back. The share button
 * posts the report id and current user id to batteryReport/getShareData, parses the reply into
 * BatteryShareData and opens a drawer. The drawer's items share to chat scenes, hand off to the
 * system share panel, copy the link, save an image to the photo album or navigate to the books
 * route with an image URL. The four public composables all delegate to the private screen. The
 * asMap, asText, asLong and asInt helpers at the end normalize maps, JSON objects and JSON strings
 * so that no parse step depends on one exact payload shape.
 */
package cn.valrorio.discover.pages.discover.battery_report.details

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.shareService
import cn.valrorio.common.services.userService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.R
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Base page that buildReportUrl appends the URL-encoded token and a t timestamp to.
 */
private const val REPORT_URL = "https://h5.report-host.example/web/battery/index.html"
/**
 * Route that sendBook passes to onNavigate, together with type, url and scene params.
 */
private const val BOOKS_ROUTE = "pages/discover/books/books/books"
/**
 * Passed as MessageConfig.shareType by the first chat item of the share drawer.
 */
private const val WX_SCENE_SESSION = 0
/**
 * Passed as MessageConfig.shareType by the second chat item of the share drawer.
 */
private const val WX_SCENE_TIMELINE = 1

private val logger = Logger("BatteryReportDetails")

@Composable
fun DiscoverBatteryReportDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BatteryReportDetailsScreen(params, onBack, onNavigate)
}

@Composable
fun DiscoverBatteryReportBatteryReportDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BatteryReportDetailsScreen(params, onBack, onNavigate)
}

@Composable
fun BatteryReportDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BatteryReportDetailsScreen(params, onBack, onNavigate)
}

@Composable
fun DetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    BatteryReportDetailsScreen(params, onBack, onNavigate)
}

/**
 * Holds the screen state. reportData is set once params resolve, reportUrl stays blank until a
 * usable token exists, and webView keeps the live view so it can be destroyed on dispose.
 */
@Composable
private fun BatteryReportDetailsScreen(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    val scope = rememberCoroutineScope()
    val isDarkMode by displayService.isDarkMode().collectAsState()
    val shareDrawerController = remember { ShareDrawerController() }
    // Starts as an empty BatteryReportDetail, so a share tap made before loading finishes fails
    // the id check in onShare.
    val reportData = remember { mutableStateOf(BatteryReportDetail()) }
    val reportUrl = remember { mutableStateOf("") }
    val webView = remember { mutableStateOf<WebView?>(null) }

    // Keyed on params, so new params cancel the running load and resolve again. A missing report
    // or a blank token shows a toast and calls onBack. An exception only shows a toast and keeps
    // the placeholder.
    LaunchedEffect(params) {
        Uni.showLoading()
        try {
            val data = resolveReportData(params)
            if (data == null) {
                Uni.hideLoading()
                Uni.showToast("报告数据不存在")
                onBack()
                return@LaunchedEffect
            }
            reportData.value = data
            if (data.token.isBlank()) {
                Uni.hideLoading()
                Uni.showToast("报告链接异常")
                onBack()
                return@LaunchedEffect
            }
            // Loading is hidden on success, in the catch, and before each of the two early
            // returns.
            Uni.hideLoading()
            // buildReportUrl adds a timestamp, so each run produces a distinct URL, which the
            // WebView's update step treats as a reload.
            reportUrl.value = buildReportUrl(data.token)
        } catch (e: Exception) {
            Uni.hideLoading()
            logger.error("[BatteryReportDetails] initPage error", e.message)
            Uni.showToast("网络异常，请稍后再试")
        }
    }

    // Keyed on Unit, so it runs once per screen lifetime. Destroying the view releases it when the
    // screen leaves composition, and clearing the state stops any later use of the destroyed
    // instance.
    DisposableEffect(Unit) {
        onDispose {
            webView.value?.destroy()
            webView.value = null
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
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NavBar(
                title = "新能源车电池报告",
                navBackgroundColor = colorResource(R.color.color_FFFFFF),
                backIconColor = colorResource(R.color.color_000000),
                titleColor = colorResource(R.color.color_000000),
                rightText = "分享",
                rightTextColor = colorResource(R.color.color_333333),
                rightTextFontSize = 16,
                onBackClick = onBack,
                onRightClick = {
                    onShare(scope, reportData, shareDrawerController, onNavigate)
                }
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxSize()
                    .background(colorResource(R.color.color_FFFFFF)),
                contentAlignment = Alignment.Center
            ) {
                // The WebView is composed only once a URL exists. Until then this outer
                // placeholder shows, and BatteryDetailsWebView shows its own until the first
                // frame.
                if (reportUrl.value.isNotBlank()) {
                    BatteryDetailsWebView(
                        url = reportUrl.value,
                        isDarkMode = isDarkMode,
                        onWebViewReady = { webView.value = it },
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Text(
                        text = "加载中...",
                        color = colorResource(R.color.color_8B8B8B),
                        fontSize = displayService.getFontSize(14f).sp
                    )
                }
            }
        }

        // Drawn last inside the outer Box so it sits above the nav bar and the web content;
        // openShareDrawer fills it through the shared controller.
        ShareDrawer(shareDrawerController)
    }
}

/**
 * Checks the report id and the logged-in user id synchronously, before any coroutine or loading
 * indicator starts, so a bad state only shows a toast.
 */
private fun onShare(
    scope: CoroutineScope,
    reportData: MutableState<BatteryReportDetail>,
    shareDrawerController: ShareDrawerController,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val reportId = reportData.value.id
    if (reportId <= 0L) {
        Uni.showToast("报告参数异常")
        return
    }

    val currentUserId = userService.getUser().userId
    if (currentUserId <= 0L) {
        Uni.showToast("用户信息异常，请重新登录")
        return
    }

    scope.launch {
        Uni.showLoading()
        try {
            // If the reply is not a Map, the cast throws, and the catch below hides loading and
            // shows the network toast.
            val response = httpManager.post(
                url = "batteryReport/getShareData",
                data = mapOf(
                    "id" to reportId,
                    "userId" to currentUserId
                )
            ) as Map<String, Any?>
            // Loading is hidden right after the request returns, so the code check and the drawer
            // both run with it hidden; the catch hides it on failure.
            Uni.hideLoading()

            // responseCode reads "code" first and falls back to "status". A non-200 reply shows
            // the server's msg as text, or the default message when msg is missing or is not text
            // or a number.
            if (response.responseCode() != 200) {
                Uni.showToast(response["msg"].asText("分享失败"))
                return@launch
            }

            // The data field may be a map, a JSONObject or a JSON string; anything unparseable
            // gives an empty BatteryShareData rather than an error.
            val shareData = response["data"].toBatteryShareData()
            openShareDrawer(
                shareDrawerController = shareDrawerController,
                scope = scope,
                onNavigate = onNavigate,
                shareData = shareData
            )
        } catch (e: Exception) {
            logger.error("[BatteryReportDetails] onShare error", e.message)
            Uni.hideLoading()
            Uni.showToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Builds the six drawer items and opens the drawer. Link and image are trimmed once here, and
 * every item's handler gets these trimmed values.
 */
private fun openShareDrawer(
    shareDrawerController: ShareDrawerController,
    scope: CoroutineScope,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    shareData: BatteryShareData
) {
    val shareLink = shareData.shareLink.trim()
    val shareImage = shareData.configImg.trim()
    // The first four items need a link or a share image, so they are disabled only when both are
    // blank. Download and send-to-book fall back to imageUrl, path and href, so they stay enabled
    // and check on their own.
    val shouldDisableSupportedItems = shareLink.isBlank() && shareImage.isBlank()
    val options = ShareDrawerOptions(
        items = listOf(
            ShareDrawerItem(
                id = "wechat_friend",
                label = "微信好友",
                iconRes = R.drawable.wx,
                disabled = shouldDisableSupportedItems,
                onClick = { scope.launch { shareWechat(shareLink, WX_SCENE_SESSION, shareData) } }
            ),
            ShareDrawerItem(
                id = "wechat_moments",
                label = "朋友圈",
                iconRes = R.drawable.pyq,
                disabled = shouldDisableSupportedItems,
                onClick = { scope.launch { shareWechat(shareLink, WX_SCENE_TIMELINE, shareData) } }
            ),
            ShareDrawerItem(
                id = "wechat_work",
                label = "企业微信",
                iconRes = R.drawable.wxwork,
                disabled = shouldDisableSupportedItems,
                onClick = { shareWxWork(shareLink, shareData) }
            ),
            ShareDrawerItem(
                id = "copy_link",
                label = "复制链接",
                iconRes = R.drawable.copy,
                disabled = shouldDisableSupportedItems,
                onClick = { copyShareLink(shareLink) }
            ),
            ShareDrawerItem(
                id = "download_image",
                label = "下载图片",
                iconRes = R.drawable.download_btn,
                onClick = { scope.launch { downloadShareImage(shareData) } }
            ),
            ShareDrawerItem(
                id = "send_book",
                label = "发送到账本",
                iconRes = R.drawable.send_book,
                onClick = { sendBook(shareData, onNavigate) }
            )
        ),
    )
    shareDrawerController.open(options)
}

/**
 * A non-blank configImg wins: the image is shared and the link is ignored. Otherwise a blank link
 * stops with a toast before any share call. A failure toast follows only when the chosen share
 * call returns false.
 */
internal suspend fun shareWechat(link: String, scene: Int, shareData: BatteryShareData) {
    val config = MessageConfig(
        title = shareData.title,
        description = shareData.shareDescription,
        thumb = shareData.imageUrl,
        shareType = scene
    )
    val shareImage = shareData.configImg.trim()

    val success = if (shareImage.isNotBlank()) {
        weChatService.shareImage(shareImage, config)
    } else {
        if (link.isBlank()) {
            Uni.showToast("分享链接为空")
            return
        }
        weChatService.shareWeb(link, config)
    }

    if (!success) {
        Uni.showFailToast("分享失败，请稍后再试")
    }
}

/**
 * The hint toast shows before the system share panel opens; the image path returns early, so the
 * link checks run only when no configImg exists.
 */
private fun shareWxWork(link: String, shareData: BatteryShareData) {
    val shareImage = shareData.configImg.trim()
    Uni.showToast("请在系统分享面板选择企业微信")

    if (shareImage.isNotBlank()) {
        shareService.share(
            SharePlatform.SYSTEM,
            ShareContent(
                type = ShareType.IMAGE,
                title = shareData.title,
                imageUrl = shareImage
            )
        )
        return
    }

    if (link.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }

    shareService.share(
        SharePlatform.SYSTEM,
        ShareContent(
            type = ShareType.LINK,
            title = shareData.title,
            summary = shareData.shareDescription,
            href = link,
            imageUrl = shareData.imageUrl
        )
    )
}

private fun copyShareLink(link: String) {
    if (link.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    try {
        Uni.setClipboardData(link)
        Uni.showToast("已复制到剪贴板")
    } catch (e: Exception) {
        logger.error("[BatteryReportDetails] copyShareLink error", e.message)
        Uni.showFailToast("复制失败，请稍后再试")
    }
}

/**
 * Only a remote image URL or a data image is sent. Without one, navigation is skipped and a toast
 * is shown.
 */
private fun sendBook(shareData: BatteryShareData, onNavigate: (String, Map<String, Any?>) -> Unit) {
    val imageUrl = resolveBookImageUrl(shareData)
    if (imageUrl.isBlank()) {
        Uni.showToast("暂无可发送图片")
        return
    }
    onNavigate(
        BOOKS_ROUTE,
        mapOf(
            "type" to "img",
            "url" to imageUrl,
            "scene" to "battery_report"
        )
    )
}

/**
 * Source order comes from resolveDownloadImageSource. An application context is needed to reach
 * the cache directory. The fetch or decode runs on the IO dispatcher, and any exception, including
 * a failed download or bad base64, ends in the failure toast with loading hidden.
 */
internal suspend fun downloadShareImage(shareData: BatteryShareData) {
    val source = resolveDownloadImageSource(shareData)
    if (source.isBlank()) {
        Uni.showFailToast("暂无可下载图片")
        return
    }

    val application = Uni.getCurrentActivity()?.applicationContext
    if (application == null) {
        Uni.showFailToast("下载失败")
        return
    }

    Uni.showLoading("下载中...")
    try {
        val localPath = withContext(Dispatchers.IO) {
            resolveDownloadImagePath(application, source)
        }
        // A blank path means the source had no scheme that resolveDownloadImagePath handles, such
        // as a relative path.
        if (localPath.isBlank()) {
            Uni.hideLoading()
            Uni.showFailToast("下载失败")
            return
        }

        // The toast is chosen from saveOk as it stands once saveImageToPhotosAlbum returns.
        var saveOk = false
        Uni.saveImageToPhotosAlbum(
            filePath = localPath,
            success = { saveOk = true },
            fail = { saveOk = false }
        )

        Uni.hideLoading()
        if (saveOk) {
            Uni.showSuccessToast("下载成功")
        } else {
            Uni.showFailToast("下载失败")
        }
    } catch (e: Exception) {
        logger.error("[BatteryReportDetails] downloadShareImage error", e.message)
        Uni.hideLoading()
        Uni.showFailToast("下载失败，请稍后再试")
    }
}

/**
 * Shows the report page with its own placeholder. The view is created once, and later URL or theme
 * changes go through update, so the page does not reload on every recomposition.
 */
@Composable
private fun BatteryDetailsWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on url, so a new URL resets the flag and brings the placeholder back until the new
    // page reveals.
    val isPageLoaded = remember(url) { mutableStateOf(false) }
    // A one-element array remembered without a key, so it survives recompositions and the update
    // lambda can change the last loaded URL without starting another recomposition.
    val loadedUrl = remember { arrayOf(url) }

    Box(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        if (!isPageLoaded.value) {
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
                    // Hidden until revealBatteryDetailsWebView sees the first frame, so a blank
                    // page never covers the placeholder.
                    alpha = 0f
                    setBatteryDetailsBackground(isDarkMode)
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    configureBatteryDetailsForceDark(isDarkMode)
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            val loadedView = view ?: return
                            // Keep the placeholder until the page has actually drawn
                            revealBatteryDetailsWebView(loadedView) { isPageLoaded.value = true }
                        }
                    }
                    loadUrl(url)
                    // Passes the view up right away, so the screen's DisposableEffect can destroy
                    // it even if the page never finishes.
                    onWebViewReady(this)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                webView.setBatteryDetailsBackground(isDarkMode)
                webView.configureBatteryDetailsForceDark(isDarkMode)
                if (loadedUrl[0] != url) {
                    // Reloads only when the URL really changed. For example, a second
                    // buildReportUrl call gives a new t value and a different string, while a
                    // theme-only recomposition keeps the same URL and only repaints.
                    loadedUrl[0] = url
                    // A running reveal animation could raise alpha again for the old page, so it
                    // is cancelled before the view is hidden for the new load.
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
 * Runs the shared first-frame reveal and passes onReady, which sets isPageLoaded and removes the
 * placeholder.
 */
private fun revealBatteryDetailsWebView(webView: WebView, onReady: () -> Unit) {
    webView.revealWebViewAfterFirstVisualFrame(onReady = onReady)
}

/**
 * Called from both factory and update, so switching theme repaints the background without
 * reloading the page.
 */
private fun WebView.setBatteryDetailsBackground(isDarkMode: Boolean) {
    setBackgroundColor(if (isDarkMode) Color.rgb(39, 39, 39) else Color.WHITE)
}

/**
 * forceDark exists only from API 29. On older devices only the background color follows the theme.
 */
private fun WebView.configureBatteryDetailsForceDark(isDarkMode: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDarkMode) {
            WebSettings.FORCE_DARK_ON
        } else {
            WebSettings.FORCE_DARK_OFF
        }
    }
}

/**
 * Returns "" for a blank token. The token is trimmed and URL-encoded, so " ab c " becomes "ab+c",
 * followed by the current milliseconds as t.
 */
private fun buildReportUrl(token: String): String {
    val value = token.trim()
    if (value.isBlank()) return ""
    return "$REPORT_URL?token=${URLEncoder.encode(value, "UTF-8")}&t=${System.currentTimeMillis()}"
}

// Looks for the report in the page params, the wrapped "data" object and their "currentItem" entries
private fun resolveReportData(params: Map<String, Any?>): BatteryReportDetail? {
    // Candidates are checked in order: params.currentItem, data.currentItem, data itself, then the
    // raw params. Entries that are not maps or JSON strings are skipped.
    val wrappedData = params["data"].asMap()
    val objects = listOf(
        params["currentItem"],
        wrappedData?.get("currentItem"),
        wrappedData,
        params
    )
    for (item in objects) {
        val map = item.asMap() ?: continue
        val nestedCurrentItem = map["currentItem"].asMap()
        // A candidate with its own currentItem map wins at once, even when that item holds no id
        // or token; the empty-token check in the screen then handles it.
        if (nestedCurrentItem != null) return nestedCurrentItem.toReportDetail()
        val data = map.toReportDetail()
        // Otherwise a candidate counts only with a positive id or a non-blank token. For {"data":
        // {"currentItem": {"id": 5}}}, params.currentItem is null and is skipped, and
        // data.currentItem returns id 5.
        if (data.id > 0 || data.token.isNotBlank()) return data
    }
    return null
}

/**
 * Top-level fields come first, then a nested data map. An id of 0 or less, or a blank token, falls
 * through; for {"id": 0, "data": {"id": "7"}} the id becomes 7.
 */
private fun Map<String, Any?>.toReportDetail(): BatteryReportDetail {
    val nestedData = this["data"].asMap()
    return BatteryReportDetail(
        id = this["id"].asLong().takeIf { it > 0 } ?: nestedData?.get("id").asLong(),
        token = this["token"].asText().ifBlank { nestedData?.get("token").asText() }
    )
}

/**
 * A string is trimmed and parsed as a JSON object; when that fails, asMap is tried on the raw
 * string. Missing fields become "" through asText.
 */
private fun Any?.toBatteryShareData(): BatteryShareData {
    val data = when (this) {
        is String -> runCatching { JSONObject(this.trim()) }.getOrNull()?.asMap() ?: this.asMap()
        else -> this.asMap()
    } ?: return BatteryShareData()

    return BatteryShareData(
        href = data["href"].asText(),
        title = data["title"].asText(),
        summary = data["summary"].asText(),
        imageUrl = data["imageUrl"].asText(),
        desc = data["desc"].asText(),
        path = data["path"].asText(),
        configImg = data["configImg"].asText()
    )
}

private fun resolveDownloadImageSource(shareData: BatteryShareData): String {
    val configImg = shareData.configImg.trim()
    if (configImg.isNotBlank()) return configImg

    val imageUrl = shareData.imageUrl.trim()
    if (imageUrl.isNotBlank()) return imageUrl

    val path = shareData.path.trim()
    if (path.isRemoteImageUrl() || path.isDataImage()) return path

    val href = shareData.href.trim()
    if (href.isRemoteImageUrl() || href.isDataImage()) return href

    return ""
}

/**
 * Unlike the download order, every field here must be a remote image URL or a data image, because
 * the value goes to another page rather than to a local file.
 */
private fun resolveBookImageUrl(shareData: BatteryShareData): String {
    val configImg = shareData.configImg.trim()
    if (configImg.isRemoteImageUrl() || configImg.isDataImage()) return configImg

    val imageUrl = shareData.imageUrl.trim()
    if (imageUrl.isRemoteImageUrl() || imageUrl.isDataImage()) return imageUrl

    val path = shareData.path.trim()
    if (path.isRemoteImageUrl() || path.isDataImage()) return path

    val href = shareData.href.trim()
    if (href.isRemoteImageUrl() || href.isDataImage()) return href

    return ""
}

// Returns a local file path for the image source, downloading or decoding it into the cache when needed
private fun resolveDownloadImagePath(context: Context, source: String): String {
    val input = source.trim()
    if (input.isBlank()) return ""

    return when {
        input.startsWith("file://") -> input.removePrefix("file://")
        input.startsWith("/") -> input
        input.isDataImage() -> dataImageToCache(context, input)
        input.startsWith("http://", true) || input.startsWith("https://", true) -> {
            // The name includes the current milliseconds, so repeated downloads do not overwrite
            // each other. The extension comes from the URL path, with jpg as the fallback.
            val file = File(context.cacheDir, "battery_report_share_${System.currentTimeMillis()}.${imageExtFromUrl(input)}")
            URL(input).openStream().use { stream ->
                FileOutputStream(file).use { output ->
                    stream.copyTo(output)
                }
            }
            file.absolutePath
        }

        else -> ""
    }
}

/**
 * Writes the decoded payload after the first comma to a cache file and returns its path, or ""
 * when no payload follows the comma.
 */
private fun dataImageToCache(context: Context, dataUrl: String): String {
    val commaIndex = dataUrl.indexOf(',')
    // Rejects input with no comma, and input whose comma is the last character, so the payload is
    // never empty.
    if (commaIndex < 0 || commaIndex >= dataUrl.lastIndex) return ""

    val header = dataUrl.substring(0, commaIndex)
    // The extension is guessed from the header text. "data:image/png;base64" gives png, and any
    // type other than png or webp gets jpg.
    val ext = when {
        header.contains("png", ignoreCase = true) -> "png"
        header.contains("webp", ignoreCase = true) -> "webp"
        else -> "jpg"
    }
    val bytes = Base64.decode(dataUrl.substring(commaIndex + 1), Base64.DEFAULT)
    val file = File(context.cacheDir, "battery_report_share_${System.currentTimeMillis()}.$ext")
    file.writeBytes(bytes)
    return file.absolutePath
}

private fun imageExtFromUrl(url: String): String {
    val ext = url.substringBefore('?')
        .substringAfterLast('/')
        .substringAfterLast('.', "")
        .lowercase()
    return ext.takeIf { it.length in 2..6 } ?: "jpg"
}

private fun String.isRemoteImageUrl(): Boolean {
    val url = trim()
    if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) return false
    val pathUrl = url.substringBefore('?').lowercase()
    return pathUrl.endsWith(".png") ||
        pathUrl.endsWith(".jpg") ||
        pathUrl.endsWith(".jpeg") ||
        pathUrl.endsWith(".webp") ||
        pathUrl.endsWith(".gif") ||
        pathUrl.endsWith(".bmp")
}

private fun String.isDataImage(): Boolean {
    return trim().startsWith("data:image", true)
}

/**
 * "code" is used when it parses; if not, asInt falls back to "status". {"status": "200"} gives
 * 200, and a reply with neither gives 0.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Map keys are turned into strings with toString. A JSONObject is converted recursively. A string
 * is parsed as a JSON object, and blank or invalid text gives null.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap(this)
        is String -> {
            val text = trim()
            if (text.isBlank()) null else runCatching { toMap(JSONObject(text)) }.getOrNull()
        }
        else -> null
    }
}

/**
 * Uses a linked map, so keys keep the iteration order of the JSONObject.
 */
private fun toMap(json: JSONObject): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    val keys = json.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        result[key] = normalizeJsonValue(json.opt(key))
    }
    return result
}

// Converts nested JSON objects and arrays into maps and lists, JSONObject.NULL into null
private fun normalizeJsonValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap(value)
        is JSONArray -> buildList {
            repeat(value.length()) { index ->
                add(normalizeJsonValue(value.opt(index)))
            }
        }
        else -> value
    }
}

/**
 * Numbers and booleans are stringified, so 200 becomes "200". Maps, lists and JSON null give the
 * default.
 */
private fun Any?.asText(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default
        is String -> this
        is Number, is Boolean -> toString()
        else -> default
    }
}

/**
 * A numeric string that is not an integer is truncated, so "12.7" gives 12. true gives 1, and
 * unparseable text or any other type gives the default.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: trim().toDoubleOrNull()?.toLong() ?: default
        is Boolean -> if (this) 1L else 0L
        else -> default
    }
}

/**
 * Same rules as asLong, but narrowed to Int with toInt, so "404.0" gives 404.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: trim().toDoubleOrNull()?.toInt() ?: default
        is Boolean -> if (this) 1 else 0
        else -> default
    }
}
