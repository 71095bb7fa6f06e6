/*
 * Shows a web page, or a PDF that can be shared, under a nav bar, using a parameter map to supply
 * the address, title and PDF fields. CommonWebPage parses the map into CommonWebPageParams, adds a
 * timestamp to the address, and keeps the WebView plus any pending permission or file chooser
 * state. The WebView callbacks and the CommonWebPageActivityResultBridge results both read and
 * clear that state. CommonWebView configures the WebView and sends non-web schemes through
 * handleCommonWebPageNavigation to external apps. When a media request or file chooser needs an
 * Android runtime permission that is not yet held, the request is parked, the permission is asked
 * for, and the parked request is finished when the result arrives.
 */
package cn.valrorio.common.pages.common.webpage

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.utils.Uni

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * onBack is called both from the nav bar and when no source address can be built; the params are
 * parsed again only when a different map instance arrives.
 */
@Composable
fun CommonWebPage(map: Map<String, Any?> = emptyMap(), onBack:()->Unit) {
    val context = LocalContext.current
    val params = remember(map) { map.toCommonWebPageParams() }
    val uri = params.uri
    val url = params.url
    // uri wins over url when both are set; remembering on both keeps the same t= timestamp across
    // recompositions, so the update step in CommonWebView sees an unchanged address and does not
    // reload.
    val sourceUri = remember(uri, url) { buildStorageUri(uri.ifBlank { url }) }
    // A non-blank pdf switches the title to a fixed label and shows the share action; otherwise
    // the title param is used, or a default when it is blank.
    val hasPdf = params.pdf.isNotBlank()
    val title = when {
        hasPdf -> "凭证文件"
        params.title.isNotBlank() -> params.title
        else -> "示例应用"
    }
    // 辅助：是否暗黑模式
    val isDark by displayService.isDarkMode().collectAsState()
    // Scope tied to this composition and used by sharePdf, so a share still running is cancelled
    // when the page leaves.
    val scope = rememberCoroutineScope()
    // Set by CommonWebView once the view exists and kept so onDispose can stop and destroy it.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // At most one web media request waits for runtime permission; a newer one denies the older one
    // before taking its place.
    var pendingPermissionRequest by remember { mutableStateOf<PermissionRequest?>(null) }
    // The callback WebView supplied for the open chooser; it gets exactly one answer, Uris or
    // null, and is cleared before answering so a late result cannot reuse it.
    var fileChooserCallback by remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    // The chooser intent and its full permission list are parked here while the runtime permission
    // dialog is open, then read by launchPendingFileChooser.
    var pendingFileChooserIntent by remember { mutableStateOf<Intent?>(null) }
    var pendingFilePermissions by remember { mutableStateOf<List<String>>(emptyList()) }
    // Returns whether the bridge launched the intent; the result lambda answers whichever callback
    // is current when the result arrives, and parseResult turns a cancel or missing data into
    // null.
    fun launchFileChooser(intent: Intent): Boolean {
        return CommonWebPageActivityResultBridge.launchFileChooser(intent) { resultCode, data ->
            val resultCallback = fileChooserCallback
            fileChooserCallback = null
            resultCallback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
        }
    }
    // Runs after the runtime dialog and ignores its answer, re-checking every Android permission
    // for the supported resources. It grants all of them or denies the whole request; for example,
    // a video+audio request with only CAMERA granted is denied because RECORD_AUDIO is still
    // missing.
    fun finishWebMediaPermissionRequest() {
        val request = pendingPermissionRequest ?: return
        pendingPermissionRequest = null
        val resources = supportedMediaResources(request)
        if (resources.isEmpty()) {
            request.deny()
            Uni.showFailToast("请允许相机和麦克风权限后再试")
            return
        }
        val missingRuntimePermission = requiredAndroidPermissions(resources)
            .any { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
        if (missingRuntimePermission) {
            request.deny()
            Uni.showFailToast("请允许相机和麦克风权限后再试")
            return
        }
        request.grant(resources.toTypedArray())
    }
    // 权限请求结束后继续打开暂存的文件选择
    fun launchPendingFileChooser(granted: Boolean) {
        // Pending state is cleared first, so a second result finds nothing; the dialog's granted
        // flag is checked again against the full required list, so a permission revoked in the
        // meantime turns it false and the page receives null.
        val intent = pendingFileChooserIntent
        val permissions = pendingFilePermissions
        pendingFileChooserIntent = null
        pendingFilePermissions = emptyList()
        val permissionsStillGranted = granted && permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        if (intent != null && permissionsStillGranted && launchFileChooser(intent)) {
            return
        }
        // Every failure path answers the page with null so it is not left waiting; the toast names
        // the device when permissions were fine, and otherwise asks for camera permission.
        val callback = fileChooserCallback
        callback?.onReceiveValue(null)
        fileChooserCallback = null
        Uni.showFailToast(if (permissionsStillGranted) "当前设备无法打开拍摄或文件选择" else "请允许相机权限后再试")
    }
    // Answers the current chooser with null, clearing the field before the call.
    fun cancelFileChooser() {
        val callback = fileChooserCallback
        fileChooserCallback = null
        callback?.onReceiveValue(null)
    }

    // buildStorageUri returns empty only when both uri and url are blank, so the page leaves at
    // once with an error toast.
    LaunchedEffect(sourceUri) {
        if (sourceUri.isBlank()) {
            Uni.showFailToast("参数错误")
            onBack()
        }
    }
    // On leave, bridge callbacks are dropped so late results do not reach this page, and anything
    // still waiting is denied or answered with null. The WebView is then stopped, its chrome
    // client removed and its client swapped for a plain one before destroy.
    DisposableEffect(Unit) {
        onDispose {
            CommonWebPageActivityResultBridge.clearPendingCallbacks()
            pendingPermissionRequest?.deny()
            pendingPermissionRequest = null
            cancelFileChooser()
            pendingFileChooserIntent = null
            pendingFilePermissions = emptyList()
            webView?.stopLoading()
            webView?.webChromeClient = null
            webView?.webViewClient = WebViewClient()
            webView?.destroy()
            webView = null
        }
    }
    // Bottom padding is the largest of the Compose navigation-bar inset, the root view's
    // navigation-bar inset ignoring visibility, and 20.dp: insets of 0dp and 48dp give 48dp, and
    // both 0 give 20dp.
    Column(modifier = Modifier
        .fillMaxSize()
        .background(colorResource(cn.valrorio.common.R.color.color_FFFFFF))
        .padding(bottom = maxOf(WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(), with(LocalDensity.current) {
            ViewCompat.getRootWindowInsets(LocalView.current)?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())?.bottom?.toDp() ?: 0.dp
        },20.dp)),
        Arrangement.Top,
        Alignment.Start
    ) {
        // The right-hand text and click handler exist only for PDF pages; otherwise onRightClick
        // is null.
        NavBar(
            title = title,
            rightText = if (hasPdf) "分享" else "",
            titleColor = colorResource(cn.valrorio.common.R.color.color_333333),
            onBackClick = onBack,
            onRightClick = if (hasPdf) { { sharePdf(params, scope) } } else null,
        )

        // The WebView is only created for a non-blank address; a blank one is handled by the
        // LaunchedEffect above.
        if (sourceUri.isNotBlank()) {
            CommonWebView(
                url = sourceUri,
                isDarkMode = isDark,
                onWebViewReady = { webView = it },
                onWebPermissionRequest = { request ->
                    if (!isSecureWebOrigin(request.origin)) {
                        request.deny()
                        return@CommonWebView
                    }
                    val resources = supportedMediaResources(request)
                    if (resources.isEmpty()) {
                        request.deny()
                        return@CommonWebView
                    }
                    val missingPermissions = requiredAndroidPermissions(resources).filter {
                        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                    }
                    if (missingPermissions.isEmpty()) {
                        request.grant(resources.toTypedArray())
                        return@CommonWebView
                    }
                    pendingPermissionRequest?.deny()
                    pendingPermissionRequest = request
                    val launched = CommonWebPageActivityResultBridge.requestWebPermissions(
                        missingPermissions.toTypedArray()
                    ) {
                        // The bridge result is not inspected here; finishWebMediaPermissionRequest
                        // re-reads the permission state.
                        finishWebMediaPermissionRequest()
                    }
                    if (!launched) {
                        // When no dialog could be shown, finishing now denies the request because
                        // the permissions are still missing.
                        finishWebMediaPermissionRequest()
                    }
                },
                onWebPermissionRequestCanceled = { request ->
                    if (pendingPermissionRequest === request) {
                        pendingPermissionRequest = null
                    }
                },
                onShowFileChooser = handleFileChooser@{ callback, fileChooserParams ->
                    fileChooserCallback?.onReceiveValue(null)
                    fileChooserCallback = callback
                    val intent = createCommonFileChooserIntent(fileChooserParams)
                    if (intent == null) {
                        fileChooserCallback = null
                        Uni.showFailToast("当前设备无法打开文件选择")
                        // The callback is cleared before returning false, so this page never
                        // answers it.
                        return@handleFileChooser false
                    }
                    // Only a direct video capture intent needs CAMERA; picker intents need nothing
                    // here.
                    val requiredPermissions = requiredCapturePermissions(intent)
                    val missingPermissions = requiredPermissions.filter {
                        ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
                    }
                    if (missingPermissions.isEmpty()) {
                        if (!launchFileChooser(intent)) {
                            cancelFileChooser()
                            Uni.showFailToast("当前设备无法打开拍摄或文件选择")
                        }
                    } else {
                        // The full required list is parked, not just the missing entries, so
                        // launchPendingFileChooser re-checks all of them.
                        pendingFileChooserIntent = intent
                        pendingFilePermissions = requiredPermissions
                        val launched = CommonWebPageActivityResultBridge.requestFilePermissions(
                            missingPermissions.toTypedArray()
                        ) { granted ->
                            launchPendingFileChooser(granted)
                        }
                        if (!launched) {
                            launchPendingFileChooser(false)
                        }
                    }
                    // true promises an answer, which comes from the chooser result,
                    // cancelFileChooser or launchPendingFileChooser.
                    true
                },
                modifier = Modifier.fillMaxSize()
            )


        }

    }
}

/**
 * Shares the decoded pdf value as a link card with pdfTitle and pdfContent; a false result from
 * share shows a failure toast.
 */
private fun sharePdf(params: CommonWebPageParams, scope: CoroutineScope) {
    if (params.pdf.isBlank()) return
    // "a%2Fb.pdf" decodes to "a/b.pdf"; a malformed escape such as "%zz" makes decode throw, and
    // the raw text is used instead.
    val href = parsePdfHref(params.pdf)
    if (href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    scope.launch {
        val shared = systemShareService.share(
            ShareContent(
                type = ShareType.LINK,
                title = params.pdfTitle,
                summary = params.pdfContent,
                href = href,
                imageUrl = "https://download.example/app/PDF.png",
            )
        )
        if (!shared) {
            Uni.showFailToast("分享失败")
        }
    }
}

// ============================================================================
// WebView 组件（自定义 UA、支付深链处理、主题适配）
// ============================================================================
@Composable
private fun CommonWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    onWebPermissionRequest: (PermissionRequest) -> Unit,
    onWebPermissionRequestCanceled: (PermissionRequest) -> Unit,
    onShowFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    modifier: Modifier = Modifier
) {
    // factory runs once per node, so the client objects built there keep the callbacks from the
    // first composition. update re-applies the theme on each recomposition and reloads only when
    // the view's current URL differs from url.
    AndroidView(
        modifier = modifier.background(colorResource(cn.valrorio.common.R.color.color_FFFFFF)),
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // The background is set before loading so the view follows the theme before the
                // page paints.
                setCommonWebPageBackground(isDarkMode)
                // 配置 WebSettings
                settings.apply {
                    // JavaScript and DOM storage are on for page scripts; LOAD_DEFAULT lets HTTP
                    // cache headers decide reuse.
                    javaScriptEnabled = true
                    domStorageEnabled = true  // 确保 DOM 存储启用
                    cacheMode = WebSettings.LOAD_DEFAULT
                    // A wide viewport with overview mode fits pages to the screen width.
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    // 混合内容采用兼容模式（仅允许图片、音视频等被动内容）
                    mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                    appendAppEmbedUserAgent()
                }
                configureForceDark(isDarkMode)
                webViewClient = object : WebViewClient() {
                    // Both overloads share one handler, and the String one serves older Android
                    // versions; a null view returns false, so WebView loads the URL itself.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        return handleCommonWebPageNavigation(view ?: return false, request?.url)
                    }

                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                        return handleCommonWebPageNavigation(view ?: return false, url?.let(Uri::parse))
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    // Null requests are dropped; the rest go to onWebPermissionRequest.
                    override fun onPermissionRequest(request: PermissionRequest?) {
                        val permissionRequest = request ?: return
                        onWebPermissionRequest(permissionRequest)
                    }

                    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                        val permissionRequest = request ?: return
                        onWebPermissionRequestCanceled(permissionRequest)
                    }

                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePathCallback: ValueCallback<Array<Uri>>?,
                        fileChooserParams: FileChooserParams?
                    ): Boolean {
                        // A missing callback or params returns false, so WebView treats the
                        // chooser as not handled.
                        if (filePathCallback != null && fileChooserParams != null) {
                            return onShowFileChooser(filePathCallback, fileChooserParams)
                        }
                        return false
                    }
                }
                // onWebViewReady runs after loadUrl, handing the instance to the parent.
                loadUrl(url)
                onWebViewReady(this)
            }
        },

        update = { webView ->
            webView.setCommonWebPageBackground(isDarkMode)
            webView.configureForceDark(isDarkMode)
            if (webView.url != url) webView.loadUrl(url)
            onWebViewReady(webView)
        }
    )
}

/**
 * Keeps only camera and microphone resources, so [VIDEO_CAPTURE, PROTECTED_MEDIA_ID] becomes
 * [VIDEO_CAPTURE]; null resources give an empty list.
 */
private fun supportedMediaResources(request: PermissionRequest): List<String> {
    return request.resources.orEmpty().filter { resource ->
        resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
            resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE
    }
}

/**
 * VIDEO_CAPTURE maps to CAMERA and AUDIO_CAPTURE to RECORD_AUDIO; with both present, the list has
 * two entries in that order.
 */
private fun requiredAndroidPermissions(resources: List<String>): List<String> {
    val permissions = mutableListOf<String>()
    if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
        permissions.add(Manifest.permission.CAMERA)
    }
    if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
        permissions.add(Manifest.permission.RECORD_AUDIO)
    }
    return permissions
}

/**
 * Case-insensitive https check; a null uri or scheme yields false.
 */
private fun isSecureWebOrigin(uri: Uri?): Boolean {
    return uri?.scheme.equals("https", ignoreCase = true)
}

/**
 * 集中处理公共 WebView 页面中的外链和支付跳转。
 */
internal fun handleCommonWebPageNavigation(view: WebView, uri: Uri?): Boolean {
    // true means the URL was handled outside the WebView. Web and in-page schemes, and links
    // without a scheme, stay in the WebView. Each launcher returns true even when launching fails,
    // so WebView never loads those schemes itself.
    val targetUri = uri ?: return false
    return when (targetUri.scheme.orEmpty().lowercase()) {
        "", "http", "https", "blob", "data", "file", "javascript", "about" -> false
        "wechat", "weixin" -> launchWeChatPay(view, targetUri)
        "alipay", "alipays" -> launchAlipayPay(view, targetUri)
        "intent" -> launchIntentPay(view, targetUri)
        else -> launchExternalWebTarget(view, targetUri)
    }
}

/**
 * The VIEW intent is limited to WECHAT_PACKAGE_NAME; if that package is absent the start fails and
 * an install toast is shown.
 */
private fun launchWeChatPay(view: WebView, uri: Uri): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        setPackage(WECHAT_PACKAGE_NAME)
        addCategory(Intent.CATEGORY_BROWSABLE)
    }
    if (!startExternalWebIntent(view.context, intent)) {
        Uni.showFailToast("请先安装微信后再试")
    }
    return true
}

/**
 * Same as launchWeChatPay, but limited to ALIPAY_PACKAGE_NAME.
 */
private fun launchAlipayPay(view: WebView, uri: Uri): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        setPackage(ALIPAY_PACKAGE_NAME)
        addCategory(Intent.CATEGORY_BROWSABLE)
    }
    if (!startExternalWebIntent(view.context, intent)) {
        Uni.showFailToast("请先安装支付宝后再试")
    }
    return true
}

/**
 * Parses an intent: URI; if parsing throws, a toast is shown and true is still returned.
 */
private fun launchIntentPay(view: WebView, uri: Uri): Boolean {
    val intent = runCatching { Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME) }.getOrNull()
    if (intent == null) {
        Uni.showFailToast("无法打开认证页面")
        return true
    }
    // With BROWSABLE added and component and selector cleared, the intent can only reach
    // activities that accept browsable intents, not a class named in the URI.
    intent.addCategory(Intent.CATEGORY_BROWSABLE)
    intent.component = null
    intent.selector = null
    // The fallback is read before launching so an http or https one can be loaded in this WebView
    // when no app accepts the intent; without one, the package left on the intent picks the toast text.
    val fallbackUrl = intent.getStringExtra("browser_fallback_url")
    if (!startExternalWebIntent(view.context, intent)) {
        if (!fallbackUrl.isNullOrBlank() && Uri.parse(fallbackUrl).scheme?.lowercase(Locale.ROOT) in setOf("http", "https")) {
            view.loadUrl(fallbackUrl)
        } else {
            // The package named inside the intent URI picks the toast text.
            val message = when (intent.`package`) {
                WECHAT_PACKAGE_NAME -> "请先安装微信后再试"
                ALIPAY_PACKAGE_NAME -> "请先安装支付宝后再试"
                else -> "无法打开认证页面"
            }
            Uni.showFailToast(message)
        }
    }
    return true
}

/**
 * Any other scheme, such as tel:, is offered to whatever browsable app accepts it.
 */
private fun launchExternalWebTarget(view: WebView, uri: Uri): Boolean {
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
    }
    if (!startExternalWebIntent(view.context, intent)) {
        Uni.showFailToast("未找到可打开此页面的应用")
    }
    return true
}

/**
 * A non-Activity context needs NEW_TASK to start an activity; any throw, such as
 * ActivityNotFoundException, becomes false.
 */
private fun startExternalWebIntent(context: Context, intent: Intent): Boolean {
    if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    return runCatching {
        context.startActivity(intent)
    }.fold(
        onSuccess = { true },
        onFailure = { false },
    )
}

/**
 * Accept types are normalized, so [" Video/MP4 ", ""] becomes ["video/mp4"]. With capture enabled,
 * that yields a direct video capture intent; otherwise WebView's own intent is used, or null if
 * creating it throws.
 */
private fun createCommonFileChooserIntent(chooser: WebChromeClient.FileChooserParams): Intent? {
    val acceptTypes = chooser.acceptTypes.orEmpty()
        .map { it.trim().lowercase(Locale.ROOT) }
        .filter { it.isNotBlank() }
    val wantsVideo = acceptTypes.any { type -> type == "video/*" || type.startsWith("video/") }
    if (chooser.isCaptureEnabled && wantsVideo) {
        return Intent(MediaStore.ACTION_VIDEO_CAPTURE)
    }
    return runCatching { chooser.createIntent() }.getOrNull()
}

/**
 * Only the video capture action needs CAMERA.
 */
private fun requiredCapturePermissions(intent: Intent): List<String> {
    return when (intent.action) {
        MediaStore.ACTION_VIDEO_CAPTURE -> listOf(Manifest.permission.CAMERA)
        else -> emptyList()
    }
}

private const val ALIPAY_PACKAGE_NAME = "com.eg.android.AlipayGphone"
private const val WECHAT_PACKAGE_NAME = "com.tencent.mm"
/**
 * Token placed once at the end of the user agent string.
 */
private const val APP_EMBED_USER_AGENT = "app_embed"

/**
 * Given "A app_embed  B", the text is split on whitespace, the existing token is dropped
 * regardless of case, and the token is appended, giving "A B app_embed"; running it again yields
 * the same string.
 */
private fun WebSettings.appendAppEmbedUserAgent() {
    val current = userAgentString.orEmpty().trim()
    userAgentString = current
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() && !it.equals(APP_EMBED_USER_AGENT, ignoreCase = true) }
        .plus(APP_EMBED_USER_AGENT)
        .joinToString(" ")
}

/**
 * Dark mode uses rgb(39,39,39), otherwise white.
 */
private fun WebView.setCommonWebPageBackground(isDarkMode: Boolean) {
    setBackgroundColor(if (isDarkMode) Color.rgb(39, 39, 39) else Color.WHITE)
}

/**
 * forceDark exists from API 29; on older versions the page is left as is.
 */
private fun WebView.configureForceDark(isDarkMode: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDarkMode) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
    }
}

// 追加时间戳参数
private fun buildStorageUri(rawUri: String): String {
    // At time 1000, "p?x=1" becomes "p?x=1&t=1000" and "p" becomes "p?t=1000"; surrounding
    // whitespace is trimmed first.
    if (rawUri.isBlank()) return ""
    val uri = rawUri.trim()
    val timestamp = System.currentTimeMillis()
    return if (uri.contains("?")) "$uri&t=$timestamp" else "$uri?t=$timestamp"
}

private fun parsePdfHref(pdf: String): String {
    return runCatching { URLDecoder.decode(pdf, StandardCharsets.UTF_8.name()) }.getOrDefault(pdf)
}

/**
 * If data holds a map, a JSONObject or JSON text, the fields come from it; otherwise they come
 * from the top-level map, including when data is text that is not JSON.
 */
private fun Map<String, Any?>.toCommonWebPageParams(): CommonWebPageParams {
    val data = this["data"]?.asParamMap() ?: this
    return CommonWebPageParams(
        uri = data["uri"].asText(),
        url = data["url"].asText(),
        title = data["title"].asText(),
        pdf = data["pdf"].asText(),
        pdfTitle = data["pdfTitle"].asText(),
        pdfContent = data["pdfContent"].asText(),
    )
}

/**
 * Map keys are turned into strings, so a null key becomes "null"; any other type yields null.
 */
private fun Any?.asParamMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { it.key.toString() to it.value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Insertion order is kept; opt leaves nested objects as JSONObject and JSON null as
 * JSONObject.NULL, which asText treats as missing.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val map = linkedMapOf<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        map[key] = opt(key)
    }
    return map
}

/**
 * Strings are trimmed, and a blank one gives the default; numbers and booleans are stringified, so
 * 12 gives "12" and true gives "true"; anything else gives the default.
 */
private fun Any?.asText(defaultValue: String = ""): String {
    return when (this) {
        is String -> trim().ifBlank { defaultValue }
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}
