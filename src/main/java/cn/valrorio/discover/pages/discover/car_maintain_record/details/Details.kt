/*
 * Shows one maintenance-record report, either as a scrollable long image or as a web page, and
 * offers a share panel for it. MaintainRecordDetailsScreen parses the route params with
 * resolveReportData and takes one of two paths. If the report has a reportUrl, it shows that
 * image. Otherwise it asks the server for a link by order number with fetchReportByOrder and shows
 * that link in a WebView that stays hidden until its first frame is drawn. The share button runs
 * onShare, which fetches share info and opens a ShareDrawer with items for WeChat, system share,
 * clipboard, photo-album download and the books page. The screen keeps a few remembered states,
 * and isLoading is the one that gates the overlay. It is set to true before each load and cleared
 * by the image callbacks, the WebView client or a failure path. Loose converters at the end turn
 * Map, JSONObject or JSON-string values into typed fields with defaults.
 */
package cn.valrorio.discover.pages.discover.car_maintain_record.details

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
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
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getShareService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.services.getWeChatService
import cn.valrorio.common.utils.Logger
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.rememberLongImageRequest
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.discover.R
import coil.compose.AsyncImage
import java.io.File
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 微信会话
 */
private const val WX_SCENE_SESSION = 0

/**
 * Each public page composable passes params, onBack and onNavigate unchanged to
 * MaintainRecordDetailsScreen, so every one of these route names leads to the same behaviour.
 */
@Composable
fun DiscoverCarMaintainRecordDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    MaintainRecordDetailsScreen(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun DiscoverCarMaintainRecordDetailsDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    MaintainRecordDetailsScreen(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun MaintainRecordDetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    MaintainRecordDetailsScreen(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

@Composable
fun DetailsPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    MaintainRecordDetailsScreen(
        params = params,
        onBack = onBack,
        onNavigate = onNavigate
    )
}

/**
 * 微信朋友圈
 */
private const val WX_SCENE_TIMELINE = 1

/**
 * 模块日志器
 */
private val logger = Logger("MaintainRecordDetails")

/**
 * 维保记录详情页面
 *
 * 动作：
 * 解析路由参数并展示报告详情
 * 有报告地址时按图片展示
 * 若无报告地址，则按订单接口二次查询报告地址，使用webview展示，支持明暗适配
 *
 * 情况：
 * 无内容时展示空状态
 */
@Composable
private fun MaintainRecordDetailsScreen(
    params: Map<String, Any?>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // 报告数据
    val reportState = remember { mutableStateOf(MaintainRecordReport()) }
    // 报告内容地址
    val reportContentUrl = remember { mutableStateOf("") }
    // 展示方式
    val displayType = remember { mutableStateOf(RecordDisplayType.Image) }
    // 暗模式监听
    val isDarkMode by getDisplayService().isDarkMode().collectAsState()
    // 安全区底部距离，来自 WindowInsets.navigationBars
    val density = LocalDensity.current
    val navBottom = with(density) {
        WindowInsets.navigationBars.getBottom(this).toDp()
    }
    val bottomSafeDistance = if (navBottom <= 0.dp) 10.dp else navBottom
    // 数据加载状态
    val isLoading = remember { mutableStateOf(false) }
    // Keyed on params, so a new params map cancels the running block and starts it again. It
    // parses the params, then picks image mode or link mode, and leaves the page when neither
    // works.
    LaunchedEffect(params) {
        // 解析当前参数
        val currentItem = resolveReportData(params) ?: run {
            // Unparseable params show a toast, wait one second so the toast can be read, then go
            // back. The return keeps the states at their initial empty values.
            Uni.showFailToast("参数错误")
            delay(1000)
            onBack()
            return@LaunchedEffect
        }

        reportState.value = currentItem

        // A report with its own reportUrl uses image mode. isLoading stays true until AsyncImage
        // calls onSuccess or onError.
        if (currentItem.reportUrl.isNotBlank()) {
            displayType.value = RecordDisplayType.Image

            reportContentUrl.value = currentItem.reportUrl
            isLoading.value = true

            // Returning here skips the order-number lookup, which is only needed when reportUrl is
            // blank.
            return@LaunchedEffect
        }

        // 无报告链接时，按订单号二次查询
        displayType.value = RecordDisplayType.Link
        // In link mode the spinner stays up during the request and afterwards until
        // MaintainRecordWebViewClient reports the first frame.
        isLoading.value = true

        // fetchReportByOrder returns an empty string on every failure: blank orderId, a non-200
        // code or an exception. The check below therefore covers all of them.
        reportContentUrl.value = fetchReportByOrder(currentItem)

        // With no URL, the loader is cleared first so the empty state can render. The page then
        // shows a toast and closes after one second.
        if (reportContentUrl.value.isBlank()) {
            isLoading.value = false
            Uni.showFailToast("获取失败")

            delay(1000)
            onBack()
        }
    }
    //webview
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Runs once per composition lifetime. Leaving the screen clears the remembered reference so
    // the state no longer holds the WebView.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef.value = null
        }
    }
    // 分享抽屉控制器
    val drawerController = remember { ShareDrawerController() }

    // This scope is tied to the composition, so share requests and drawer actions launched in it
    // are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // Remembered so that the long image keeps its scroll position across recompositions.
    val scrollState = rememberScrollState()
    // 根布局
    Box(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(R.color.color_FFFFFF))) {
        // 布局
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF)),
        ) {
            //标题
            NavBar(
                title = reportState.value.title,
                navBackgroundColor = colorResource(R.color.color_FFFFFF),
                titleColor = colorResource(R.color.color_000000),
                backIconColor = colorResource(R.color.color_000000),
                rightText = "分享",
                rightTextColor = colorResource(R.color.color_333333),
                rightTextFontSize = 16,
                onBackClick = onBack,
                onRightClick = { onShare(scope, reportState, isLoading, drawerController, onNavigate) }
            )
            //链接用webview展示,报告地址用图片展示
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_FFFFFF)),
                contentAlignment = Alignment.Center
            ) {
                // Branch order matters. Link mode needs both a URL and the Link type, and any
                // other non-blank URL is shown as an image. The empty-state text appears only when
                // there is no URL and nothing is loading. For example, while fetchReportByOrder
                // runs, the URL is blank and isLoading is true, so this box stays empty and only
                // the overlay spinner is visible.
                when {
                    reportContentUrl.value.isNotBlank() && displayType.value == RecordDisplayType.Link -> {
                            MaintainRecordDetailsWebView(
                                url = reportContentUrl.value,
                                isDarkMode = isDarkMode,
                                onLoadingChange = { isLoading.value = it },
                                onWebViewReady = { webViewRef.value = it },
                                modifier = Modifier.fillMaxSize()
                            )
                    }
                    reportContentUrl.value.isNotBlank() -> {
                        // 图片展示：支持滚动，适配长图
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(scrollState),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // FillWidth scales the image to the screen width and lets its height
                            // follow the aspect ratio. The parent verticalScroll makes tall
                            // reports scrollable, and both callbacks end the loading state.
                            AsyncImage(
                                model = rememberLongImageRequest(reportContentUrl.value, true),
                                contentDescription = null,
                                modifier = Modifier.fillMaxWidth(),
                                contentScale = ContentScale.FillWidth,
                                onSuccess = { isLoading.value = false },
                                onError = {
                                    isLoading.value = false
                                    Uni.showFailToast("图片加载失败")
                                }
                            )
                        }
                    }
                    // Reached only after loading has ended without a URL, so a slow request never
                    // flashes the empty text.
                    !isLoading.value -> {
                        Text(
                            text = "暂无内容",
                            color = colorResource(R.color.color_8B8B8B),
                            fontSize = getDisplayService().getFontSize(14f).sp
                        )
                    }
                }
            }
        }
        //数据加载显示
        if (isLoading.value) {
            // Placed after the Column inside the same Box, so the loading panel draws on top of
            // the content and the ShareDrawer draws above both.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Transparent),
                contentAlignment = Alignment.Center
            ) {
                // The panel takes 28% of the screen width and centres the spinner and label inside
                // it.
                Column(
                    modifier = Modifier
                        .background(Color.Black.copy(alpha = 0.6f))
                        .fillMaxWidth(0.28f),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator(
                        color = Color.White,
                        strokeWidth = 3.dp
                    )
                    Text(
                        text = "加载中...",
                        color = Color.White,
                        fontSize = getDisplayService().getFontSize(14f).sp
                    )
                }
            }
        }
        //底部操作面板
        ShareDrawer(
            controller = drawerController
        )
    }
}
//打开分享面板
private fun openShareDrawer(
    drawerController: ShareDrawerController,
    scope: CoroutineScope,
    reportState: MutableState<MaintainRecordReport>,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    responseData: MaintainRecordShareInfo
) {
    // Both values are trimmed so that whitespace-only fields count as missing in the checks that
    // follow.
    val shareLink = responseData.shareLink.trim()

    val imageUrl = responseData.configImg.trim()

    // 无分享链接且无分享图时禁用分享类选项
    val noShareContent = shareLink.isBlank() && imageUrl.isBlank()

    drawerController.open(
        ShareDrawerOptions(
            items = listOf(
                ShareDrawerItem(
                    id = "wechat_friend",
                    label = "微信好友",
                    iconRes = R.drawable.wx,
                    onClick = {
                        scope.launch {
                            // shareWechat is a suspend function, so each click launches it in the
                            // screen scope. The scene constant picks a chat session (0) or the
                            // timeline (1).
                            shareWechat(
                                shareLink,
                                WX_SCENE_SESSION,
                                responseData
                            )
                        }
                    },
                    disabled = noShareContent
                ),
                ShareDrawerItem(
                    id = "wechat_moments",
                    label = "朋友圈",
                    iconRes = R.drawable.pyq,
                    onClick = {
                        scope.launch {
                            shareWechat(
                                shareLink,
                                WX_SCENE_TIMELINE,
                                responseData
                            )
                        }
                    },
                    disabled = noShareContent
                ),
                ShareDrawerItem(
                    id = "wechat_work",
                    label = "企业微信",
                    iconRes = R.drawable.wxwork,
                    onClick = { shareWxWork(shareLink, responseData) },
                    disabled = noShareContent
                ),
                ShareDrawerItem(
                    id = "copy_link",
                    label = "复制链接",
                    iconRes = R.drawable.copy,
                    onClick = { copyShareLink(shareLink) },
                    disabled = noShareContent
                ),
                ShareDrawerItem(
                    id = "download_image",
                    label = "下载图片",
                    iconRes = R.drawable.download_btn,
                    onClick = { scope.launch { downloadShareImage(reportState.value, responseData) } }
                ),
                ShareDrawerItem(
                    id = "send_book",
                    label = "发送到账本",
                    iconRes = R.drawable.send_book,
                    onClick = { scope.launch { sendBook(reportState.value, responseData, onNavigate) } }

                )
            ),
        )
    )
}


// 请求分享信息并打开分享面板
private fun onShare(
    scope: CoroutineScope,
    reportState: MutableState<MaintainRecordReport>,
    isLoading: MutableState<Boolean>,
    drawerController: ShareDrawerController,
    onNavigate: (String, Map<String, Any?>) -> Unit
) {
    // A report without a positive id cannot be shared, so the method shows a toast and never sends
    // a request.
    if (reportState.value.id <= 0L) {
        Uni.showToast("报告信息异常，无法分享")
        return
    }
    // The loader is shown while the share info is requested on the IO dispatcher. It is cleared
    // before the code is checked, so every branch hides it.
    scope.launch {
        isLoading.value = true
        try {
            val response = withContext(Dispatchers.IO) {
                requestShareResponse(reportState.value)
            }
            isLoading.value = false
            // Only a code of 200 counts as success. Otherwise the server's msg is shown, falling
            // back to the default text when msg is null or not text.
            if (responseCode(response) != 200) {
                Uni.showToast(response["msg"].asText("分享失败"))
                 return@launch
            }
            // data may be a Map, a JSONObject or a JSON string. toMaintainRecordShareInfo
            // normalises all three, and returns an empty info object for anything else.
            openShareDrawer(drawerController, scope, reportState, onNavigate, toMaintainRecordShareInfo( response["data"]))
        } catch (e: Exception) {
            isLoading.value = false
            logger.error("[MaintainRecordDetails] onShare error", e.message)
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * 按订单号查询维保报告地址
 */
private suspend fun fetchReportByOrder(reportData: MaintainRecordReport): String {
    // Without an orderId there is nothing to look up, so no request is sent.
    if (reportData.orderId.isBlank()) return ""
    return try {
        val response = withContext(Dispatchers.IO) {
            // Posts the current user's id and the orderId on the IO dispatcher. The response is
            // read as an untyped map.
            getHttpManager().post<Map<String, Any?>>(
                "maintainRecord/get/reportByOrder/v2",
                mapOf(
                    "userId" to getUserService().getUser().userId,
                    "orderId" to reportData.orderId
                )
            )
        }
        // A numeric data value is turned into its string form, while a map, a list or null gives
        // an empty string, which the caller treats as failure.
        if (responseCode(response) == 200) response["data"].asText() else ""
    } catch (e: Exception) {
        logger.error("[MaintainRecordDetails] fetchReportByOrder error", e.message)
        ""
    }
}

/**
 * 账本页路由
 */
private const val BOOKS_ROUTE = "pages/discover/books/books/books"

/**
 * 微信平台分享
 */
internal suspend fun shareWechat(
    shareLink: String,
    scene: Int,
    responseData: MaintainRecordShareInfo
) {
    // The scene value is passed straight through as shareType, so the same config serves both the
    // session and the timeline items.
    val messageConfig = MessageConfig(
        title = responseData.title,
        description = responseData.shareDescription,
        thumb = responseData.imageUrl,
        shareType = scene
    )

    val imageShareUrl = responseData.configImg.trim()

    // A non-blank configImg always wins and is shared as an image. The link is used only when
    // there is no image, and a blank link stops with a toast before the service is called.
    val success = if (imageShareUrl.isBlank()) {
        if(shareLink.isBlank()){
            Uni.showToast("分享链接为空")
            return
        }
        getWeChatService().shareWeb(shareLink, messageConfig)
    } else getWeChatService().shareImage(imageShareUrl, messageConfig)

    // Both service calls return a Boolean. False shows a retry toast, and true shows nothing.
    if (!success) Uni.showFailToast("分享失败，请稍后再试")
}

/** 企业微信分享，走系统分享面板 */
private fun shareWxWork(shareLink: String, responseData: MaintainRecordShareInfo) {
    // Uses the same image-first rule as shareWechat, but sends everything to the system share
    // sheet. The hint toast appears before either path runs.
    val imageShareUrl = responseData.configImg.trim()
    // 提示用户在系统面板中选择企业微信
    Uni.showToast("请在系统分享面板选择企业微信")
    // An image share sends only the title and the image, and skips the link checks below.
    if (imageShareUrl.isNotBlank()) {
        getShareService().share(
            SharePlatform.SYSTEM,
            ShareContent(
                type = ShareType.IMAGE,
                title = responseData.title,
                imageUrl = imageShareUrl
            )
        )
        return
    }

    // The link path needs a non-blank link. When it goes ahead, it adds the description and the
    // thumbnail imageUrl.
    if(shareLink.isBlank()){
        Uni.showToast("分享链接为空")
        return
    }

    getShareService().share(
        SharePlatform.SYSTEM,
        ShareContent(
            type = ShareType.LINK,
            title = responseData.title,
            summary = responseData.shareDescription,
            href = shareLink,
            imageUrl = responseData.imageUrl
        )
    )
}

/**
 * 复制链接到剪贴板
 */
private fun copyShareLink(shareLink: String) {
    // A blank link is rejected here as well, even though the drawer item is disabled when both the
    // link and the image are blank.
    if (shareLink.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    // Any exception from the clipboard call is logged and turned into a failure toast instead of
    // reaching the click handler.
    return try {
        Uni.setClipboardData(shareLink)
        Uni.showToast("已复制到剪贴板")
    } catch (e: Exception) {
        logger.error("[MaintainRecordDetails] copyShareLink error", e.message)
        Uni.showFailToast("复制失败，请稍后再试")
    }
}

/**
 * 发送到账本
 * 无分享图时请求下载图片地址，再进入账本页
 */
internal suspend fun sendBook(
    reportData: MaintainRecordReport,
    responseData: MaintainRecordShareInfo,
    onNavigate: (String, Map<String, Any?>) -> Unit
){
    // ifBlank is inline, so it can call the suspend fetch. The server is queried by report id only
    // when configImg is empty.
    val imageUrl = responseData.configImg.trim().ifBlank {
        fetchDownloadImageUrl(reportData)
    }
    // A blank result, whether configImg was empty and the fetch failed or the id was not positive,
    // stops here without navigating.
    if (imageUrl.isBlank()) {
        Uni.showToast("暂无可发送图片")
        return
    }
    // The books page receives the image as route params, with the fixed type img and this scene
    // tag.
    val item = mapOf(
        "type" to "img",
        "url" to imageUrl,
        "scene" to "car_maintain_record"
    )
    onNavigate(BOOKS_ROUTE, item)
}
/**
 * 下载分享图片
 */
internal suspend fun downloadShareImage(
    reportData: MaintainRecordReport,
    responseData: MaintainRecordShareInfo
) {
    // Picks the image source the same way sendBook does: configImg first, then the server lookup
    // by report id.
    val imageUrl = responseData.configImg.trim().ifBlank {
        fetchDownloadImageUrl(reportData)
    }
    if (imageUrl.isBlank()) {
        Uni.showFailToast("暂无可下载图片")
        return
    }
    // The application context is taken only to reach cacheDir. Without a current activity the
    // download fails at once.
    val context = Uni.currentActivity?.applicationContext ?: run {
        Uni.showFailToast("下载失败")
        return
    }
    // The loading dialog is shown here, and each exit below, including the catch, hides it before
    // showing a toast.
    Uni.showLoading("下载中...")
    try {
        // resolveDownloadImagePath may open a network stream or write files, so it runs on the IO
        // dispatcher.
        val imagePath = withContext(Dispatchers.IO) {
            resolveDownloadImagePath(context, imageUrl)
        }
        // An empty path means an unsupported scheme or a data image with no payload after the
        // comma.
        if (imagePath.isBlank()) {
            Uni.hideLoading()
            Uni.showFailToast("下载失败")
            return
        }
        var saveSuccess = false
        Uni.saveImageToPhotosAlbum(
            filePath = imagePath,
            success = { saveSuccess = true },
            fail = { saveSuccess = false }
        )
        Uni.hideLoading()
        if (saveSuccess) Uni.showSuccessToast("下载成功") else Uni.showFailToast("下载失败")
    } catch (e: Exception) {
        Uni.hideLoading()
        logger.error("[MaintainRecordDetails] downloadShareImage error", e.message)
        Uni.showFailToast("下载失败，请稍后再试")
    }
}

/**
 * 查询下载图片地址
 */
private suspend fun fetchDownloadImageUrl(reportData: MaintainRecordReport): String {
    // A report id must be positive, otherwise no request is made and an empty string is returned.
    if (reportData.id <= 0L) return ""
    return try {
        val response = withContext(Dispatchers.IO) {
            // Posts the user id and the report id. A 200 code returns data as text, as in
            // fetchReportByOrder.
            getHttpManager().post<Map<String, Any?>>(
                "maintainRecord/getReportImg/v2",
                mapOf(
                    "userId" to getUserService().getUser().userId,
                    "id" to reportData.id
                )
            )
        }
        if (responseCode(response) == 200) response["data"].asText() else ""
    } catch (e: Exception) {
        logger.error("[MaintainRecordDetails] fetchDownloadImageUrl error", e.message)
        ""
    }
}

/**
 * 报告链接webview展示，支持强制暗模式
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun MaintainRecordDetailsWebView(
    url: String,
    isDarkMode: Boolean,
    onLoadingChange: (Boolean) -> Unit,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier

) {
    // factory runs once to build and configure the WebView. update runs on each recomposition,
    // reapplying the theme and reloading only when the url argument differs from the loaded one.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // The view starts fully transparent and is revealed by MaintainRecordWebViewClient
                // after the first visual frame.
                alpha = 0f
                setMaintainRecordDetailsBackground(
                    webView = this,
                    isDarkMode = isDarkMode
                )
                // JavaScript and DOM storage are enabled, and wide viewport with overview mode
                // fits the report page to the screen width.
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    cacheMode = WebSettings.LOAD_DEFAULT
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                }
                // Force-dark is applied after the settings block, and again in update, so that
                // theme changes reach an existing WebView.
                configureMaintainRecordDetailsForceDark(this, isDarkMode)
                // This client clears isLoading only after onPageFinished and the first drawn
                // frame.
                webViewClient = MaintainRecordWebViewClient(
                    onLoadingChange = onLoadingChange
                )
                // onWebViewReady is called right after loadUrl, and again from update, so the
                // screen's reference always points to the current instance.
                loadUrl(url)
                onWebViewReady(this)
            }
        },
        modifier = modifier
            .background(colorResource(R.color.color_FFFFFF)),
        update = { webView ->
            setMaintainRecordDetailsBackground(
                webView = webView,
                isDarkMode = isDarkMode
            )
            configureMaintainRecordDetailsForceDark(webView, isDarkMode)

            if (webView.url != url) {
                // When the URL changes, any running reveal animation is cancelled and the view is
                // hidden again, so the old page never shows while the new one loads.
                webView.animate().cancel()
                webView.alpha = 0f
                webView.loadUrl(url)
            }

            onWebViewReady(webView)
        }
    )
}

/**
 * 页面渲染出首帧前保持webview透明，首帧后再显示
 */
internal fun revealMaintainRecordDetailsWebView(webView: WebView, onReady: () -> Unit) {
    // Delegates to the shared extension, which keeps the view hidden until a frame is drawn and
    // then calls onReady.
    webView.revealWebViewAfterFirstVisualFrame(onReady = onReady)
}

/**
 * 设置webview背景色
 */
private fun setMaintainRecordDetailsBackground(webView: WebView, isDarkMode: Boolean) {
    // In dark mode the WebView background is rgb(39, 39, 39), otherwise white, so the area behind
    // the page follows the app theme.
    webView.setBackgroundColor(if (isDarkMode) android.graphics.Color.rgb(39, 39, 39) else android.graphics.Color.WHITE)
}

/**
 * forceDark exists only from API 29 (Q) on. On older devices the call is skipped and the page
 * keeps its own colours.
 */
private fun configureMaintainRecordDetailsForceDark(webView: WebView, isDarkMode: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        webView.settings.forceDark = if (isDarkMode) {
            WebSettings.FORCE_DARK_ON
        } else {
            WebSettings.FORCE_DARK_OFF
        }
    }
}


private fun resolveReportData(params: Map<String, Any?>): MaintainRecordReport? {

    // The payload is a nested "data" value, else a nested "params" value, else params itself. Each
    // may arrive as a Map, a JSONObject or a JSON string.
    val payload = params.asMap("data") ?: params.asMap("params") ?: params
    // Candidates in priority order: an explicit currentItem at either level, then nested data,
    // then the payload and the raw params.
    val candidates = listOf(
        params["currentItem"],
        payload["currentItem"],
        payload["data"],
        payload,
        params
    )
    // The first candidate that yields a report wins. A nested currentItem is accepted without
    // checks, while any other map needs a positive id or at least one non-blank identifying field.
    // For example, params {"data": "{\"id\":5}"} gives a payload of {id:5}; the first three
    // candidates are null, and the payload parses to id 5, which is accepted.
    return candidates.firstNotNullOfOrNull { candidate ->
        val map = candidate.asMap() ?: return@firstNotNullOfOrNull null
        map.asMap("currentItem")?.let { parseMaintainRecordReport(it) }
            ?: parseMaintainRecordReport(map).takeIf {
                it.id > 0L ||
                        it.orderId.isNotBlank() ||
                        it.reportUrl.isNotBlank() ||
                        it.vin.isNotBlank() ||
                        it.brandName.isNotBlank()
            }
    }
}

/**
 * Unwraps one more "data" level when present. Missing or mistyped fields become an empty string or
 * 0L through the converters below.
 */
private fun parseMaintainRecordReport(row: Map<String, Any?>): MaintainRecordReport {
    val data = row.asMap("data") ?: row
    return MaintainRecordReport(
        id = data.asLong("id"),
        date = data.asText("date"),
        orderId = data.asText("orderId"),
        vin = data.asText("vin"),
        reportUrl = data.asText("reportUrl"),
        token = data.asText("token"),
        brandName = data.asText("brandName"),
        configImg = data.asText("configImg")
    )
}

/**
 * 页面加载完成后，首帧渲染后显示webview并结束加载状态
 */
private fun MaintainRecordWebViewClient(
    onLoadingChange: (Boolean) -> Unit
): WebViewClient {
    return object : WebViewClient() {

        override fun onPageFinished(
            view: WebView?,
            url: String?
        ) {
            // A null view is ignored. Otherwise loading ends only once the reveal helper reports
            // the first visual frame, not on onPageFinished alone.
            super.onPageFinished(view, url)
            if (view == null) return
            revealMaintainRecordDetailsWebView(
                webView = view,
                onReady = {
                    onLoadingChange(false)
                }
            )
        }
    }
}

/**
 * 解析分享信息
 */
private fun toMaintainRecordShareInfo(value: Any?): MaintainRecordShareInfo {
    // A string is tried as a JSON object. If that fails the raw string is kept, asMap fails on it
    // as well, and an empty MaintainRecordShareInfo is returned.
    val normalized = when (value) {
        is String -> runCatching { JSONObject(value.trim()) }.getOrNull() ?: value
        else -> value
    }
    val map = normalized.asMap() ?: return MaintainRecordShareInfo()
    return MaintainRecordShareInfo(
        title = map.asText("title"),
        desc = map.asText("desc"),
        path = map.asText("path"),
        imageUrl = map.asText("imageUrl"),
        configImg = map.asText("configImg"),
        href = map.asText("href"),
        summary = map.asText("summary")
    )
}

/**
 * 将图片来源转为本地文件路径
 */
private fun resolveDownloadImagePath(context: Context, imageUrl: String): String {
    val source = imageUrl.trim()
    if (source.isBlank()) return ""
    when {
        source.startsWith("file://") -> return source.removePrefix("file://")
        source.startsWith("/") -> return source
        source.isDataImage() -> return source.dataImageToCache(context)
    }
    // Only http and https, matched case-insensitively, are downloaded. Any other scheme gives an
    // empty string, which the caller treats as failure.
    if (!source.startsWith("http://", true) && !source.startsWith("https://", true)) return ""
    // The millisecond timestamp keeps each saved file name distinct, and the extension comes from
    // the URL path.
    val targetFile = File(context.cacheDir, "maintain_record_share_${System.currentTimeMillis()}.${source.imageExtFromUrl()}")
    // use closes both streams even when the copy throws. The exception then reaches
    // downloadShareImage's catch.
    URL(source).openStream().use { input ->
        targetFile.outputStream().use { output ->
            input.copyTo(output)
        }
    }
    return targetFile.absolutePath
}

/**
 * base64 图片落地到缓存目录
 */
private fun String.dataImageToCache(context: Context): String {
    // A comma with at least one character after it is required. "data:image/png;base64," ends with
    // its comma, so it returns an empty string.
    val commaIndex = indexOf(',')
    if (commaIndex < 0 || commaIndex >= length - 1) return ""
    val metadata = substring(0, commaIndex)
    // The extension comes from the metadata before the comma. "data:image/png;base64" gives png,
    // and anything not matching png or webp is saved as jpg.
    val extension = when {
        metadata.contains("png", true) -> "png"
        metadata.contains("webp", true) -> "webp"
        else -> "jpg"
    }
    // Base64.DEFAULT decoding throws IllegalArgumentException on bad input. The exception is not
    // caught here.
    val bytes = Base64.decode(substring(commaIndex + 1), Base64.DEFAULT)
    val targetFile = File(context.cacheDir, "maintain_record_share_${System.currentTimeMillis()}.$extension")
    targetFile.writeBytes(bytes)
    return targetFile.absolutePath
}

private fun String.imageExtFromUrl(): String {
    val path = substringBefore('?')
    val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
    return if (ext.length in 2..6) ext else "jpg"
}

/**
 * Leading spaces are trimmed and the prefix check ignores case, so " DATA:image/png..." still
 * counts.
 */
private fun String.isDataImage(): Boolean = trim().startsWith("data:image", true)

/**
 * "code" is used when it is numeric, and otherwise "status" is the default. For example,
 * {"status":"200"} gives 200, while {"code":0,"status":200} gives 0.
 */
private fun responseCode(response: Map<String, Any?>): Int {
    return response["code"].asInt(response["status"].asInt())
}

/**
 * The cast does not check the key types, so a Map with non-String keys is accepted as it is.
 */
@Suppress("UNCHECKED_CAST")
private fun Any?.asMap(): Map<String, Any?>? {
    // A String that is not a JSON object is caught by runCatching and gives null, as does every
    // type not listed.
    return when (this) {
        is Map<*, *> -> this as Map<String, Any?>

        is JSONObject -> this.toMap()

        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()

        else -> null
    }
}

private fun Map<String, Any?>.asMap(key: String): Map<String, Any?>? = this[key].asMap()
private fun Map<String, Any?>.asText(key: String): String = this[key].asText()
private fun Map<String, Any?>.asLong(key: String): Long = this[key].asLong()

/**
 * Strings pass through, and numbers and booleans use toString, so 12.0 becomes "12.0". JSON null,
 * maps, lists and other types give the default.
 */
private fun Any?.asText(default: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> default

        is String -> this

        is Number,
        is Boolean -> toString()

        else -> default
    }
}

/**
 * Numbers are truncated, so 3.9 becomes 3. Strings are trimmed, so " 42" becomes 42 and "abc"
 * gives the default. Booleans map to 1 or 0.
 */
private fun Any?.asLong(default: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()

        is String -> trim().toLongOrNull() ?: default

        is Boolean -> if (this) 1L else 0L

        else -> default
    }
}


/**
 * Same rules as asLong. A Number outside the Int range wraps through toInt, while a String outside
 * the range fails toIntOrNull and gives the default.
 */
private fun Any?.asInt(default: Int = 0): Int {
    return when (this) {
        is Number -> toInt()

        is String -> trim().toIntOrNull() ?: default

        is Boolean -> if (this) 1 else 0

        else -> default
    }
}


/**
 * Every key of the object is converted recursively, so the returned map holds only Kotlin maps,
 * lists, primitives or null.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        opt(key).normalizeJsonValue()
    }
}

/**
 * JSONObject.NULL becomes Kotlin null. Nested objects and arrays are converted in depth, and other
 * values are returned unchanged.
 */
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null

        is JSONObject -> toMap()

        is JSONArray -> {
            // Array elements are read by index with opt, keeping their order, and each one is
            // normalised in turn.
            buildList {
                for (index in 0 until length()) {
                    add(opt(index).normalizeJsonValue())
                }
            }
        }

        else -> this
    }
}

// 分享信息响应
private fun requestShareResponse(reportData: MaintainRecordReport): Map<String, Any?> {
    return mapOf("code" to 0, "data" to null, "msg" to "")
}
