/*
 * Shows a car maintenance report page in Jetpack Compose: as a long scrollable image when the
 * parameters carry a report URL, or as a WebView page whose link is fetched by order id.
 * Navigation parameters are parsed into a MaintainReport by resolveReportData and
 * parseMaintainReport. A LaunchedEffect then picks the display mode and fills the url and loading
 * state that the layout reads. The share button calls carMaintain/share or maintainRecord/share,
 * turns the response into MaintainShareInfo and opens a drawer whose items share to WeChat, the
 * system sheet, the clipboard, the photo album or the books page. Lenient converters at the end
 * turn loosely typed maps, JSON strings and JSONObject values into maps, text and numbers, using
 * defaults instead of throwing.
 */
package cn.valrorio.discover.pages.discover.car_maintain.details

import android.content.Context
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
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
import cn.valrorio.common.utils.rememberLongImageRequest
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import cn.valrorio.core.services.httpManager
import cn.valrorio.discover.R
import coil.compose.AsyncImage
import java.io.File
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Four public entry points with different names all pass the same arguments to
 * MaintainDetailsScreen, so each of them renders the same page.
 */
@Composable
fun DiscoverCarMaintainDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) = MaintainDetailsScreen(params, onBack, onNavigate)

@Composable
fun DiscoverCarMaintainDetailsDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) = MaintainDetailsScreen(params, onBack, onNavigate)

@Composable
fun MaintainDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) = MaintainDetailsScreen(params, onBack, onNavigate)

@Composable
fun DetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) = MaintainDetailsScreen(params, onBack, onNavigate)

private val logger = Logger("MaintainDetails")
/**
 * Route handed to onNavigate by sendBook; the books page receives the image through the "type",
 * "url" and "scene" keys.
 */
private const val BOOKS_ROUTE = "pages/discover/books/books/books"
/**
 * Scene values that shareWechat passes as MessageConfig.shareType. WX_SCENE_SESSION is also the
 * starting value of shareMode, which makes the share button take the report path in onShareClick.
 */
private const val WX_SCENE_SESSION = 0
private const val WX_SCENE_TIMELINE = 1

/**
 * Owns all page state as remembered MutableStates. reportState, currentUrl, displayType and
 * isLoading are written by the LaunchedEffect, the WebView and image callbacks and the share
 * functions, and read by the layout on each recomposition. webViewRef keeps the last WebView
 * handed back by MaintainDetailsWebView so the DisposableEffect can tear it down.
 */
@Composable
private fun MaintainDetailsScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val coroutineScope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    val isDark by displayService.isDarkMode().collectAsState()
    val density = LocalDensity.current
    // The bottom navigation-bar inset is read in pixels and converted to dp with the current
    // density; when it is 0, bottomPadding falls back to 10.dp.
    val navBottomPadding = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    val bottomPadding = if (navBottomPadding <= 0.dp) 10.dp else navBottomPadding
    val shareDrawerController = remember { ShareDrawerController() }
    val reportState = remember { mutableStateOf(MaintainReport()) }
    val currentUrl = remember { mutableStateOf("") }
    val displayType = remember { mutableStateOf(ReportDisplayType.Image) }
    // shareMode chooses the share endpoint in onShareClick; its starting value WX_SCENE_SESSION
    // selects the report share.
    val shareMode = remember { mutableIntStateOf(WX_SCENE_SESSION) }
    val isLoading = remember { mutableStateOf(false) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }

    // 初始化页面参数
    LaunchedEffect(params) {
        // The effect is keyed on params, so it restarts when a different map arrives. If no
        // candidate yields a report, a failure toast shows for about a second before onBack, and
        // the effect stops without touching state.
        val report = resolveReportData(params) ?: run {
            Uni.showFailToast("参数错误")
            delay(1000)
            onBack()
            return@LaunchedEffect
        }

        reportState.value = report
        // A non-blank reportUrl means the report is an image shown directly; otherwise the page is
        // a link fetched by order id. isLoading is set in both branches, so the overlay stays up
        // until the image or the WebView calls back.
        when {
            report.reportUrl.isNotBlank() -> {
                displayType.value = ReportDisplayType.Image
                currentUrl.value = report.reportUrl
                isLoading.value = true
            }
            else -> {
                displayType.value = ReportDisplayType.Link
                isLoading.value = true
                // Suspends on the network call. While it runs, currentUrl is still blank, so the
                // content area is empty and only the loading overlay shows. A blank result (no
                // orderId, a non-200 code or an exception) ends loading, shows a toast and goes
                // back after one second.
                val link = fetchReportLink(report)
                currentUrl.value = link
                if (link.isBlank()) {
                    isLoading.value = false
                    Uni.showFailToast("获取失败")
                    delay(1000)
                    onBack()
                }
            }
        }
    }

    // Keyed on Unit, so it runs once and disposes only when the screen leaves composition. The
    // WebView is stopped, hidden and pointed at about:blank before removeAllViews and destroy;
    // destroy comes last because a WebView must not be used after it.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef.value?.apply {
                stopLoading()
                animate().cancel()
                alpha = 0f
                loadUrl("about:blank")
                removeAllViews()
                destroy()
            }
        }
    }

    // The outer Box stacks three layers in order: the page column, the loading overlay and the
    // share drawer, so later children draw over earlier ones.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_F0F0F0)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_F0F0F0)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The title follows reportState, so it stays blank until the LaunchedEffect stores the
            // parsed report.
            NavBar(
                title = reportState.value.title,
                navBackgroundColor = colorResource(R.color.color_FFFFFF),
                titleColor = colorResource(R.color.color_000000),
                backIconColor = colorResource(R.color.color_000000),
                rightText = "分享",
                rightTextColor = colorResource(R.color.color_333333),
                rightTextFontSize = 16,
                onBackClick = onBack,
                onRightClick = {
                    onShareClick(
                        shareMode = shareMode,
                        scope = coroutineScope,
                        reportState = reportState,
                        isLoading = isLoading,
                        shareDrawerController = shareDrawerController,
                        onNavigate = onNavigate
                    )
                }
            )

            // weight(1f) gives the content area all the height left below the NavBar.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_F0F0F0)),
                contentAlignment = Alignment.Center
            ) {
                // The branches are checked in this order. A blank url shows placeholder text, but
                // only when not loading. Link mode mounts the WebView. Anything else is Image
                // mode: a report with a non-blank reportUrl sets Image and the url, so the third
                // branch draws it.
                when {
                    currentUrl.value.isBlank() -> {
                        if (!isLoading.value) {
                            Text("暂无内容", color = colorResource(R.color.color_8B8B8B), fontSize = displayService.getFontSize(14f).sp)
                        }
                    }
                    displayType.value == ReportDisplayType.Link -> {
                        // The WebView drives isLoading through onLoadingChange, and each WebView
                        // it hands back is stored in webViewRef for disposal.
                        MaintainDetailsWebView(
                            url = currentUrl.value,
                            isDarkMode = isDark,
                            onLoadingChange = { loading -> isLoading.value = loading },
                            onWebViewReady = { webView -> webViewRef.value = webView },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    else -> {
                        // The image sits in a vertically scrolling Box and is scaled with
                        // FillWidth. A tall report therefore keeps its aspect ratio at full screen
                        // width, and the user scrolls through it.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(scrollState),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Coil callbacks drive isLoading: the overlay shows when loading
                            // starts and hides on success or error. An error also shows a failure
                            // toast.
                            AsyncImage(
                                model = rememberLongImageRequest(currentUrl.value, true),
                                contentDescription = null,
                                contentScale = ContentScale.FillWidth,
                                modifier = Modifier.fillMaxWidth(),
                                onLoading = { isLoading.value = true },
                                onSuccess = { isLoading.value = false },
                                onError = {
                                    isLoading.value = false
                                    Uni.showFailToast("图片加载失败")
                                }
                            )
                        }
                    }
                }
            }
        }

        // A transparent full-size Box centers a translucent black panel at 28% of the width; it is
        // drawn over the content while isLoading is true.
        if (isLoading.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Transparent),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f))
                        .fillMaxWidth(0.28f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(color = Color.White, strokeWidth = 3.dp)
                    Text("加载中...", color = Color.White, fontSize = displayService.getFontSize(14f).sp)
                }
            }
        }

        // Drawn last, so the drawer opened by openShareDrawer sits above both the page and the
        // loading overlay.
        ShareDrawer(controller = shareDrawerController)
    }
}

/**
 * Routes the NavBar share click: WX_SCENE_SESSION in shareMode goes to the report share, and any
 * other value goes to the maintenance record share. Both paths only launch coroutines on the given
 * scope and return at once.
 */
private fun onShareClick(
    shareMode: androidx.compose.runtime.MutableIntState,
    scope: CoroutineScope,
    reportState: androidx.compose.runtime.MutableState<MaintainReport>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    shareDrawerController: ShareDrawerController,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    if (shareMode.intValue == WX_SCENE_SESSION) {
        shareMaintain(scope, reportState, isLoading, shareDrawerController, onNavigate)
    } else {
        shareMaintainRecord(scope, reportState, isLoading, shareDrawerController, onNavigate)
    }
}

/**
 * Needs a positive report id; otherwise it shows a toast and sends no request. reportState is read
 * once, so the request uses the report present at click time.
 */
private fun shareMaintain(
    scope: CoroutineScope,
    reportState: androidx.compose.runtime.MutableState<MaintainReport>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    shareDrawerController: ShareDrawerController,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val report = reportState.value
    if (report.id <= 0L) {
        Uni.showFailToast("报告参数异常")
        return
    }
    scope.launch {
        // isLoading shows the overlay during the request. It is cleared on both the success and
        // the exception path before any toast or drawer appears.
        isLoading.value = true
        try {
            // The GET runs on Dispatchers.IO with the current user id and the report id. The rest
            // of the coroutine resumes on the scope's dispatcher, where state and UI calls are
            // made.
            val response = withContext(Dispatchers.IO) {
                val data = mapOf(
                    "userId" to userService.user.userId,
                    "id" to report.id
                )
                httpManager.get<Map<String, Any?>>("carMaintain/share", data)
            }

            isLoading.value = false
            // responseCode reads "code" and falls back to "status", so 200 in either field counts
            // as success. On failure the server's "msg" is shown, or a default text when msg is
            // absent.
            if (response.responseCode() == 200) {
                // "data" may arrive as a map, a JSONObject or a JSON string. toMaintainShareInfo
                // accepts all three and returns an empty MaintainShareInfo for anything else.
                val shareInfo = response["data"].toMaintainShareInfo()
                openShareDrawer(
                    shareDrawerController = shareDrawerController,
                    scope = scope,
                    reportState = reportState,
                    onNavigate = onNavigate,
                    shareInfo = shareInfo,
                    isMaintainShare = true
                )
            } else {
                Uni.showToast(response["msg"].asText("分享失败"))
            }
        } catch (e: Exception) {
            isLoading.value = false
            logger.error("[MaintainDetails] shareMaintain error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Follows the same flow as shareMaintain, but uses the nested maintainRecord id and the
 * maintainRecord/share endpoint. A record id of 0 or less means no record was queried, so a toast
 * replaces the request.
 */
private fun shareMaintainRecord(
    scope: CoroutineScope,
    reportState: androidx.compose.runtime.MutableState<MaintainReport>,
    isLoading: androidx.compose.runtime.MutableState<Boolean>,
    shareDrawerController: ShareDrawerController,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val recordId = reportState.value.maintainRecord.id
    if (recordId <= 0L) {
        Uni.showFailToast("此车暂未查询维保记录，无法分享")
        return
    }
    scope.launch {
        isLoading.value = true
        try {
            val response = withContext(Dispatchers.IO) {
                val data = mapOf(
                    "userId" to userService.user.userId,
                    "id" to recordId
                )
                httpManager.get<Map<String, Any?>>("maintainRecord/share", data)
            }

            isLoading.value = false
            if (response.responseCode() == 200) {
                val shareInfo = response["data"].toMaintainShareInfo()
                // Passing isMaintainShare = false makes later downloads and book sends use the
                // record image endpoint and the record scene.
                openShareDrawer(
                    shareDrawerController = shareDrawerController,
                    scope = scope,
                    reportState = reportState,
                    onNavigate = onNavigate,
                    shareInfo = shareInfo,
                    isMaintainShare = false
                )
            } else {
                Uni.showToast(response["msg"].asText("分享失败"))
            }
        } catch (e: Exception) {
            isLoading.value = false
            logger.error("[MaintainDetails] shareMaintainRecord error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Builds six drawer items from the trimmed share link and configured image, then opens the drawer.
 * The four link-based items are disabled only when both the link and the image are blank; download
 * and send-to-book stay enabled because they can fetch an image from the server instead. Every
 * onClick captures shareInfo; the download and book items read reportState.value when tapped, not
 * when the drawer opens.
 */
private fun openShareDrawer(
    shareDrawerController: ShareDrawerController,
    scope: CoroutineScope,
    reportState: androidx.compose.runtime.MutableState<MaintainReport>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    shareInfo: MaintainShareInfo,
    isMaintainShare: Boolean
) {
    val shareLink = shareInfo.shareLink.trim()
    val shareImage = shareInfo.configImg.trim()
    val shareItems = listOf(
        ShareDrawerItem(
            id = "wechat_friend",
            label = "微信好友",
            iconRes = R.drawable.wx,
            disabled = shareLink.isBlank() && shareImage.isBlank(),
            onClick = {
                scope.launch {
                    // Both WeChat items call shareWechat and differ only in the scene value,
                    // session or timeline.
                    shareWechat(shareLink, WX_SCENE_SESSION, shareInfo)
                }
            }
        ),
        ShareDrawerItem(
            id = "wechat_moments",
            label = "朋友圈",
            iconRes = R.drawable.pyq,
            disabled = shareLink.isBlank() && shareImage.isBlank(),
            onClick = {
                scope.launch {
                    shareWechat(shareLink, WX_SCENE_TIMELINE, shareInfo)
                }
            }
        ),
        ShareDrawerItem(
            id = "wechat_work",
            label = "企业微信",
            iconRes = R.drawable.wxwork,
            disabled = shareLink.isBlank() && shareImage.isBlank(),
            onClick = {
                shareWxWork(shareLink, shareInfo)
            }
        ),
        ShareDrawerItem(
            id = "copy_link",
            label = "复制链接",
            iconRes = R.drawable.copy,
            disabled = shareLink.isBlank() && shareImage.isBlank(),
            onClick = {
                copyShareLink(shareLink)
            }
        ),
        ShareDrawerItem(
            id = "download_image",
            label = "下载图片",
            iconRes = R.drawable.download_btn,
            onClick = {
                scope.launch {
                    downloadShareImage(reportState.value, shareInfo, isMaintainShare)
                }
            }
        ),
        ShareDrawerItem(
            id = "send_book",
            label = "发送到账本",
            iconRes = R.drawable.send_book,
            onClick = {
                scope.launch {
                    sendBook(reportState.value, shareInfo, isMaintainShare, onNavigate)
                }
            }
        )
    )
    shareDrawerController.open(
        ShareDrawerOptions(
            items = shareItems,
        )
    )
}

/**
 * Hosts a WebView inside Compose. The factory builds it hidden at alpha 0, configures it and
 * starts loading; onPageFinished reveals it after the first visual frame and only then reports
 * loading as false. update reapplies the dark-mode colors on each recomposition and reloads only
 * when the WebView's current url differs from the requested one.
 */
@Composable
private fun MaintainDetailsWebView(
    url: String,
    isDarkMode: Boolean,
    onLoadingChange: (Boolean) -> Unit,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    AndroidView(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Starts invisible; revealMaintainDetailsWebView makes it visible once the page
                // has drawn a frame.
                alpha = 0f
                setMaintainDetailsBackground(isDarkMode)
                // JavaScript and DOM storage are enabled for the report page. The wide viewport
                // with overview mode fits the page width to the screen.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                configureMaintainDetailsForceDark(isDarkMode)
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // Without a view there is nothing to reveal, so loading ends at once and
                        // the overlay does not stay up.
                        if (view == null) {
                            onLoadingChange(false)
                            return
                        }
                        // 首帧绘制后再显示页面并结束加载状态
                        revealMaintainDetailsWebView(view) { onLoadingChange(false) }
                    }
                }
                loadUrl(url)
                // Hands the WebView to the caller so it can be destroyed on dispose. update calls
                // this again, so the stored reference stays current.
                onWebViewReady(this)
            }
        },
        update = { webView ->
            webView.setMaintainDetailsBackground(isDarkMode)
            webView.configureMaintainDetailsForceDark(isDarkMode)
            if (webView.url != url) {
                // Before a new url loads, any running reveal animation is cancelled and the view
                // is hidden again. onPageFinished for the new page then reveals it the same way as
                // on the first load.
                webView.animate().cancel()
                webView.alpha = 0f
                webView.loadUrl(url)
            }
            onWebViewReady(webView)
        }
    )
}

/**
 * Sets the view background to dark grey in dark mode and white otherwise. It is applied both in
 * the factory and on each update, so it follows dark-mode changes.
 */
private fun WebView.setMaintainDetailsBackground(isDarkMode: Boolean) {
    setBackgroundColor(
        if (isDarkMode) android.graphics.Color.rgb(39, 39, 39) else android.graphics.Color.WHITE
    )
}

/**
 * Delegates to the shared revealWebViewAfterFirstVisualFrame helper, passing the given callback
 * through.
 */
internal fun revealMaintainDetailsWebView(webView: WebView, onReady: () -> Unit) {
    webView.revealWebViewAfterFirstVisualFrame(onReady = onReady)
}

/**
 * WebSettings.forceDark exists only from API 29 (Q). On older versions the call is skipped and the
 * page keeps its own colors.
 */
private fun WebView.configureMaintainDetailsForceDark(isDarkMode: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDarkMode) {
            WebSettings.FORCE_DARK_ON
        } else {
            WebSettings.FORCE_DARK_OFF
        }
    }
}

/**
 * Returns the report page link for the order. It returns an empty string when orderId is blank,
 * when the response code is not 200, or when the call throws; the caller treats blank as failure.
 * The "balu" field sends "1" or "0" from report.baluyun. A 200 response whose data is a URL string
 * gives that string; numeric data would come back as its text.
 */
private suspend fun fetchReportLink(report: MaintainReport): String {
    if (report.orderId.isBlank()) {
        return ""
    }
    return try {
        val response = withContext(Dispatchers.IO) {
            val data = mapOf(
                "userId" to userService.user.userId,
                "orderId" to report.orderId,
                "balu" to if (report.baluyun) "1" else "0"
            )
            httpManager.post<Map<String, Any?>>("carMaintain/get/reportByOrder", data)
        }

        if (response.responseCode() == 200) {
            response["data"].asText()
        } else {
            ""
        }
    } catch (e: Exception) {
        logger.error("[MaintainDetails] fetchReportLink error", e.message)
        ""
    }
}

/**
 * Prefers the configured image over the link: a non-blank configImg is shared as an image, a
 * non-blank link is shared as a web page, and otherwise a toast shows and the function returns.
 * The same MessageConfig, carrying scene as shareType, is used in both share cases. A false result
 * from the service shows a failure toast.
 */
internal suspend fun shareWechat(link: String, scene: Int, shareInfo: MaintainShareInfo) {
    val messageConfig = MessageConfig(
        title = shareInfo.title,
        description = shareInfo.shareDescription,
        thumb = shareInfo.imageUrl,
        shareType = scene
    )
    val shareImage = shareInfo.configImg.trim()
    val success = if (shareImage.isNotBlank()) {
        weChatService.shareImage(shareImage, messageConfig)
    } else if (link.isNotBlank()) {
        weChatService.shareWeb(link, messageConfig)
    } else {
        Uni.showToast("分享链接为空")
        return
    }

    if (!success) {
        Uni.showFailToast("分享失败，请稍后再试")
    }
}

/**
 * Uses the system share sheet after a hint toast; the toast appears before the checks, so it shows
 * even when the link is blank. An image share passes only the title and configImg, while a link
 * share also passes the description, href and thumbnail image.
 */
private fun shareWxWork(link: String, shareInfo: MaintainShareInfo) {
    val shareImage = shareInfo.configImg.trim()
    Uni.showToast("请在系统分享面板选择企业微信")
    if (shareImage.isNotBlank()) {
        shareService.share(
            SharePlatform.SYSTEM,
            ShareContent(
                type = ShareType.IMAGE,
                title = shareInfo.title,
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
            title = shareInfo.title,
            summary = shareInfo.shareDescription,
            href = link,
            imageUrl = shareInfo.imageUrl
        )
    )
}

/**
 * A blank link shows a toast and skips the clipboard. An exception from setClipboardData is logged
 * and shown as a failure toast.
 */
private fun copyShareLink(link: String) {
    if (link.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    try {
        Uni.setClipboardData(link)
        Uni.showToast("已复制到剪贴板")
    } catch (e: Exception) {
        logger.error("[MaintainDetails] copyShareLink error", e.message)
        Uni.showFailToast("复制失败，请稍后再试")
    }
}

/**
 * Uses the configured image when present, otherwise asks the server through fetchDownloadImageUrl;
 * ifBlank runs that suspend call only when the trimmed configImg is blank. The books page receives
 * type "img", the url and a scene naming either the report or the record.
 */
internal suspend fun sendBook(
    report: MaintainReport,
    shareInfo: MaintainShareInfo,
    isMaintainShare: Boolean,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    val sendImage = shareInfo.configImg.trim()
    val imageUrl = sendImage.ifBlank { fetchDownloadImageUrl(report, isMaintainShare) }
    if (imageUrl.isBlank()) {
        Uni.showToast("暂无可发送图片")
        return
    }
    onNavigate(
        BOOKS_ROUTE,
        mapOf(
            "type" to "img",
            "url" to imageUrl,
            "scene" to if (isMaintainShare) "car_maintain" else "car_maintain_record"
        )
    )
}

/**
 * Resolves an image URL the same way as sendBook, turns it into a local file path on
 * Dispatchers.IO and saves it to the photo album, with a loading dialog shown meanwhile. The
 * application context comes from the current activity; without one, the download fails with a
 * toast.
 */
internal suspend fun downloadShareImage(
    report: MaintainReport,
    shareInfo: MaintainShareInfo,
    isMaintainShare: Boolean
) {
    val shareImage = shareInfo.configImg.trim()
    val imageUrl = shareImage.ifBlank { fetchDownloadImageUrl(report, isMaintainShare) }
    if (imageUrl.isBlank()) {
        Uni.showFailToast("暂无可下载图片")
        return
    }
    val context = Uni.getCurrentActivity()?.applicationContext ?: run {
        Uni.showFailToast("下载失败")
        return
    }
    Uni.showLoading("下载中...")
    try {
        val imagePath = withContext(Dispatchers.IO) {
            resolveDownloadImagePath(context, imageUrl)
        }
        if (imagePath.isBlank()) {
            Uni.hideLoading()
            Uni.showFailToast("下载失败")
            return
        }
        // saved starts false and only the success callback sets it to true. The toast after
        // hideLoading reports whatever value saved holds when saveImageToPhotosAlbum returns.
        var saved = false
        Uni.saveImageToPhotosAlbum(
            filePath = imagePath,
            success = { saved = true },
            fail = { saved = false }
        )
        Uni.hideLoading()
        if (saved) {
            Uni.showSuccessToast("下载成功")
        } else {
            Uni.showFailToast("下载失败")
        }
    } catch (e: Exception) {
        // Network and file errors thrown by resolveDownloadImagePath, such as an unreachable URL
        // or an undecodable data URI, end up here and close the loading dialog.
        Uni.hideLoading()
        logger.error("[MaintainDetails] downloadShareImage error", e.message)
        Uni.showFailToast("下载失败，请稍后再试")
    }
}

/**
 * Picks the endpoint and id from isMaintainShare: the report id with carMaintain/getReportImg, or
 * the record id with maintainRecord/getReportImg. An id of 0 or less returns "" before any
 * request, because the return inside the try exits the whole function. A non-200 code or an
 * exception also gives "".
 */
private suspend fun fetchDownloadImageUrl(report: MaintainReport, isMaintainShare: Boolean): String {
    return try {
        val response = if (isMaintainShare) {
            if (report.id <= 0L) {
                return ""
            }
            withContext(Dispatchers.IO) {
                val data = mapOf(
                    "userId" to userService.user.userId,
                    "id" to report.id
                )
                httpManager.post<Map<String, Any?>>("carMaintain/getReportImg", data)
            }
        } else {
            val recordId = report.maintainRecord.id
            if (recordId <= 0L) {
                return ""
            }
            withContext(Dispatchers.IO) {
                val data = mapOf(
                    "userId" to userService.user.userId,
                    "id" to recordId
                )
                httpManager.post<Map<String, Any?>>("maintainRecord/getReportImg", data)
            }
        }

        if (response.responseCode() == 200) {
            response["data"].asText()
        } else {
            ""
        }
    } catch (e: Exception) {
        logger.error("[MaintainDetails] fetchDownloadImageUrl error", e.message)
        ""
    }
}

/**
 * Searches a fixed list of candidates for the report map: params["currentItem"],
 * root["currentItem"], root["data"], root, then params. Here root is params["data"] or
 * params["params"] when either converts to a map, and params itself otherwise. A candidate with
 * its own "currentItem" map is parsed at once without further checks; any other candidate is
 * accepted only if it has a positive id, an orderId or a reportUrl. Example: when params["params"]
 * is the JSON string {"id":5}, root becomes that object and yields a report with id 5.
 */
private fun resolveReportData(params: Map<String, Any?>): MaintainReport? {
    val root = params["data"].asMap() ?: params["params"].asMap() ?: params
    val candidates = listOf(
        params["currentItem"],
        root["currentItem"],
        root["data"],
        root,
        params
    )
    for (candidate in candidates) {
        val map = candidate.asMap() ?: continue
        val detail = map["currentItem"].asMap()
        if (detail != null) {
            return parseMaintainReport(detail)
        }
        val report = parseMaintainReport(map)
        if (report.id > 0L || report.orderId.isNotBlank() || report.reportUrl.isNotBlank()) {
            return report
        }
    }
    return null
}

/**
 * Reads fields from source["data"] when that is a map, otherwise from source itself, so both
 * wrapped and flat objects parse. Missing fields become the as* defaults: "" for text, 0 for
 * numbers and false for flags. A missing user map gives an empty name and portrait, because get on
 * null yields null. The maintainRecord map, possibly null, is passed on as is.
 */
private fun parseMaintainReport(source: Map<String, Any?>): MaintainReport {
    val inner = source["data"].asMap() ?: source
    val user = inner["user"].asMap()
    val maintainRecord = inner["maintainRecord"].asMap()
    return MaintainReport(
        id = inner["id"].asLong(),
        brandName = inner["brandName"].asText(),
        brandLogo = inner["brandLogo"].asText(),
        vin = inner["vin"].asText(),
        price = inner["price"].asDouble(),
        count = inner["count"].asInt(),
        date = inner["date"].asText(),
        result = inner["result"].asText(),
        orderId = inner["orderId"].asText(),
        user = MaintainUser(
            name = user?.get("name").asText(),
            portraitUrl = user?.get("portraitUrl").asText()
        ),
        maintainRecord = DetailMaintainRecord.from(maintainRecord),
        maintainRecordTip = inner["maintainRecordTip"].asText(),
        reportUrl = inner["reportUrl"].asText(),
        showMaintainRecord = inner["showMaintainRecord"].asBoolean(),
        baluyun = inner["baluyun"].asBoolean()
    )
}

/**
 * A string is trimmed and parsed as a JSON object, and other values go through asMap. Text that is
 * not JSON, or any other type, gives an empty MaintainShareInfo, so callers always receive an
 * object and must check its fields for blanks.
 */
private fun Any?.toMaintainShareInfo(): MaintainShareInfo {
    val map = when (this) {
        is String -> runCatching { JSONObject(trim()).toMap() }.getOrNull()
        else -> asMap()
    } ?: return MaintainShareInfo()

    return MaintainShareInfo(
        title = map["title"].asText(),
        desc = map["desc"].asText(),
        path = map["path"].asText(),
        imageUrl = map["imageUrl"].asText(),
        configImg = map["configImg"].asText(),
        href = map["href"].asText(),
        summary = map["summary"].asText()
    )
}

private fun resolveDownloadImagePath(context: Context, imageUrl: String): String {
    val source = imageUrl.trim()
    if (source.isBlank()) {
        return ""
    }
    if (source.startsWith("file://")) {
        return source.removePrefix("file://")
    }
    if (source.startsWith("/")) {
        return source
    }
    if (source.isDataImage()) {
        return dataImageToCache(context, source)
    }
    if (!source.startsWith("http://", ignoreCase = true) && !source.startsWith("https://", ignoreCase = true)) {
        return ""
    }

    // The cache file name combines the current time in milliseconds with the extension from
    // imageExtFromUrl. Both streams are closed by use even if the copy throws.
    val imageFile = File(context.cacheDir, "maintain_share_${System.currentTimeMillis()}.${imageExtFromUrl(source)}")
    URL(source).openStream().use { input ->
        imageFile.outputStream().use { output ->
            input.copyTo(output)
        }
    }
    return imageFile.absolutePath
}

/**
 * Splits a data URI at its first comma into a header and a Base64 payload. No comma, or a comma as
 * the last character, means there is no payload, and the result is "". The extension comes from
 * the header: png or webp when named, jpg otherwise, so a header of "data:image/png;base64" writes
 * a .png file.
 */
private fun dataImageToCache(context: Context, source: String): String {
    val commaIndex = source.indexOf(',')
    if (commaIndex < 0 || commaIndex >= source.lastIndex) {
        return ""
    }

    val header = source.substring(0, commaIndex)
    val extension = when {
        header.contains("png", ignoreCase = true) -> "png"
        header.contains("webp", ignoreCase = true) -> "webp"
        else -> "jpg"
    }

    // Base64.decode throws IllegalArgumentException on malformed input. The exception propagates
    // to the catch in downloadShareImage.
    val bytes = Base64.decode(source.substring(commaIndex + 1), Base64.DEFAULT)
    val imageFile = File(context.cacheDir, "maintain_share_${System.currentTimeMillis()}.$extension")
    imageFile.writeBytes(bytes)
    return imageFile.absolutePath
}

private fun imageExtFromUrl(url: String): String {
    val extension = url
        .substringBefore('?')
        .substringAfterLast('/')
        .substringAfterLast('.', "")
        .lowercase(Locale.ROOT)
    return extension.takeIf { it.length in 2..6 } ?: "jpg"
}

/**
 * The value is trimmed and matched without case, so a leading space or an upper-case "DATA:image"
 * prefix still counts.
 */
private fun String.isDataImage(): Boolean = trim().startsWith("data:image", ignoreCase = true)

/**
 * Reads "code" first. When "code" is missing or not numeric, asInt falls back to its default,
 * which is "status" converted the same way, and 0 when neither is usable. Example: {"status":
 * "200"} gives 200, and {"code": 500, "status": 200} gives 500.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asInt(this["status"].asInt())
}

/**
 * Maps are cast without checking their key types. JSONObject values and JSON text are converted by
 * toMap, and text that is not a JSON object gives null instead of throwing.
 */
internal fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            this as Map<String, Any?>
        }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * null and JSONObject.NULL give the default. Numbers and booleans use toString, so 12 gives "12"
 * and 1.5 gives "1.5". Any other type, such as a map or a list, also gives the default.
 */
internal fun Any?.asText(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated by toLong, so 3.9 becomes 3. Strings are trimmed and parsed, falling back
 * to the default when parsing fails. true and false map to 1 and 0.
 */
internal fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> trim().toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Follows the asLong rules for Int. A numeric string outside the Int range fails toIntOrNull and
 * gives the default.
 */
internal fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Strings parse as decimals after trimming, so " 12.5 " gives 12.5. Booleans map to 1.0 and 0.0.
 */
internal fun Any?.asDouble(defaultValue: Double = 0.0): Double {
    return when (this) {
        is Number -> toDouble()
        is String -> trim().toDoubleOrNull() ?: defaultValue
        is Boolean -> if (this) 1.0 else 0.0
        else -> defaultValue
    }
}

/**
 * Only the texts true, 1 and yes count as true, after trimming and lowercasing, so "Yes" is true
 * and "on" is false. A number is true when its Int value is nonzero, so 0.5 is false.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> toInt() != 0
        is String -> trim().lowercase(Locale.ROOT) in setOf("true", "1", "yes")
        else -> defaultValue
    }
}

/**
 * Copies the keys in iteration order into a LinkedHashMap. Each value is converted recursively by
 * normalizeJsonValue, so nested objects and arrays become maps and lists.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        map[key] = opt(key).normalizeJsonValue()
    }
    return map
}

/**
 * JSONObject.NULL becomes Kotlin null, nested JSONObjects become maps, and JSONArrays become lists
 * built element by element. Strings, numbers and booleans pass through unchanged.
 */
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> toMap()
        is JSONArray -> {
            buildList {
                for (index in 0 until length()) {
                    add(opt(index).normalizeJsonValue())
                }
            }
        }
        else -> this
    }
}
