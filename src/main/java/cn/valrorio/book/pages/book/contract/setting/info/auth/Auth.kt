/*
 * Shows a contract authorization screen that turns navigation params into a link and loads it in a
 * WebView. It also connects the page's camera, microphone and file-chooser requests to Android
 * runtime permissions and activity results. Control starts in LaunchedEffect, which resolves the
 * link or shows a toast and goes back. ContractAuthWebView is composed once a link exists, and its
 * WebChromeClient callbacks call handler lambdas defined in the page composable. A parked web
 * permission request, the file-path callback, and the capture intent with its permission list live
 * in remembered state so the launcher result callbacks can finish them later. onDispose denies or
 * answers whatever is still open and destroys the WebView.
 */
package cn.valrorio.book.pages.book.contract.setting.info.auth

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.PermissionPurposeDialog
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.findHostActivity
import org.json.JSONObject

// 合同授权页：用 WebView 加载入参中解析出的授权链接，完成实名认证或视频录制。
@Composable
fun BookContractSettingInfoAuthAuthPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    // Lets LaunchedEffect, which is keyed only on params, call the newest onBack without
    // restarting when the caller passes a new lambda.
    val latestOnBack = rememberUpdatedState(onBack)
    val backgroundColor = colorResource(R.color.color_FFFFFF)
    // Keyed on params, so a new params map resets the link to empty until LaunchedEffect resolves
    // it again; while it is empty no WebView is composed.
    val uri = remember(params) { mutableStateOf("") }
    val showProgress = remember { mutableStateOf(false) }
    // Set by onWebViewReady so that onDispose can destroy the view.
    val webView = remember { mutableStateOf<WebView?>(null) }
    // Holds at most one web request waiting on the system permission dialog; a newer request
    // denies and replaces the older one.
    val pendingWebPermissionRequest = remember { mutableStateOf<PermissionRequest?>(null) }
    // The WebView's file-path callback; the paths below either pass it a result or null and then
    // clear it, so the page is not left waiting.
    val fileChooserCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val pendingFileChooserIntent = remember { mutableStateOf<Intent?>(null) }
    val pendingFilePermissions = remember { mutableStateOf<List<String>>(emptyList()) }
    // parseResult turns a cancelled result into null and a successful one into the picked Uris.
    // The slot is cleared before delivery so a chooser opened from inside the callback is not
    // wiped afterwards.
    val fileChooserLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        val callback = fileChooserCallback.value
        fileChooserCallback.value = null
        callback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(activityResult.resultCode, activityResult.data))
    }
    val webPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Closes the purpose explanation shown before the system dialog, whatever the user chose.
        context.findHostActivity()?.let(PermissionPurposeDialog::dismiss)
        val request = pendingWebPermissionRequest.value
        pendingWebPermissionRequest.value = null
        if (request == null) return@rememberLauncherForActivityResult
        // Permissions are rechecked with checkSelfPermission instead of reading the result map, so
        // ones granted earlier count too. One missing permission denies the whole request.
        val supportedResources = supportedMediaResources(request)
        if (supportedResources.isNotEmpty() && requiredAndroidPermissions(supportedResources).all {
                ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
            }
        ) {
            request.grant(supportedResources.toTypedArray())
        } else {
            request.deny()
            Uni.showFailToast("请允许相机和麦克风权限后再试")
        }
    }
    val fileChooserPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Same flow as the web launcher, but it resumes a parked chooser intent instead of a
        // WebView request.
        context.findHostActivity()?.let(PermissionPurposeDialog::dismiss)
        val intent = pendingFileChooserIntent.value
        // No parked intent means the chooser was already cancelled or disposed, so there is
        // nothing left to answer.
        if (intent == null) return@rememberLauncherForActivityResult
        val permissions = pendingFilePermissions.value
        pendingFileChooserIntent.value = null
        pendingFilePermissions.value = emptyList()
        val granted = permissions.all { permission ->
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            try {
                // launch can throw when no app handles the intent; the catch answers null so the
                // page can open a chooser again.
                fileChooserLauncher.launch(intent)
            } catch (_: Throwable) {
                fileChooserCallback.value?.onReceiveValue(null)
                fileChooserCallback.value = null
                Uni.showFailToast("当前设备无法打开视频拍摄")
            }
        } else {
            fileChooserCallback.value?.onReceiveValue(null)
            fileChooserCallback.value = null
            Uni.showFailToast("请允许相机权限后再试")
        }
    }

    // A blank result, for example from params with no uri, url or item key, shows a toast and
    // leaves the page instead of loading an empty link.
    LaunchedEffect(params) {
        val resolvedUri = resolveAuthUri(params)
        if (resolvedUri.isBlank()) {
            Uni.showFailToast("授权链接无效")
            latestOnBack.value.invoke()
        } else {
            uri.value = resolvedUri
        }
    }

    // Keyed on Unit, so it runs only when the page leaves composition; open requests are denied or
    // answered with null before the WebView is destroyed.
    DisposableEffect(Unit) {
        onDispose {
            pendingWebPermissionRequest.value?.deny()
            pendingWebPermissionRequest.value = null
            fileChooserCallback.value?.onReceiveValue(null)
            fileChooserCallback.value = null
            pendingFileChooserIntent.value = null
            pendingFilePermissions.value = emptyList()
            webView.value?.destroy()
            webView.value = null
        }
    }

    // Returns false only when no intent can be built. Otherwise it returns true and answers the
    // callback later, even while waiting on permissions. Any earlier unanswered callback gets null
    // first so it is not dropped.
    val handleShowFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean =
        { callback, chooserParams ->
            fileChooserCallback.value?.onReceiveValue(null)
            fileChooserCallback.value = callback
            val intent = createAuthFileChooserIntent(chooserParams)
            if (intent == null) {
                fileChooserCallback.value = null
                Uni.showFailToast("当前设备无法打开文件选择")
                false
            } else {
                // Only a video capture intent needs CAMERA; any other chooser intent launches
                // without a permission step.
                val requiredPermissions = requiredCapturePermissions(intent)
                val missingPermissions = requiredPermissions.filter { permission ->
                    ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
                }
                if (missingPermissions.isEmpty()) {
                    try {
                        fileChooserLauncher.launch(intent)
                    } catch (_: Throwable) {
                        fileChooserCallback.value?.onReceiveValue(null)
                        fileChooserCallback.value = null
                        Uni.showFailToast("当前设备无法打开视频拍摄")
                    }
                } else {
                    // Stored before the dialog so fileChooserPermissionLauncher can resume; the
                    // full list is stored while only the missing entries are requested.
                    pendingFileChooserIntent.value = intent
                    pendingFilePermissions.value = requiredPermissions
                    val activity = context.findHostActivity()
                    if (activity == null) {
                        pendingFileChooserIntent.value = null
                        pendingFilePermissions.value = emptyList()
                        fileChooserCallback.value?.onReceiveValue(null)
                        fileChooserCallback.value = null
                        Uni.showFailToast("当前页面无法申请相机权限")
                    } else {
                        // The first lambda continues to the system permission request; the second
                        // clears the parked intent and answers the callback with null.
                        PermissionPurposeDialog.explain(
                            activity,
                            missingPermissions,
                            "在合同授权页面中拍摄并上传照片或视频",
                            {
                                fileChooserPermissionLauncher.launch(missingPermissions.toTypedArray())
                            },
                            {
                                pendingFileChooserIntent.value = null
                                pendingFilePermissions.value = emptyList()
                                fileChooserCallback.value?.onReceiveValue(null)
                                fileChooserCallback.value = null
                            }
                        )
                    }
                }
                true
            }
        }
    // Grants immediately when every needed permission is held; otherwise parks the request behind
    // the purpose dialog. Example: the page asks for video and audio while CAMERA is granted and
    // RECORD_AUDIO is not, so only RECORD_AUDIO is requested and both are rechecked afterwards.
    val handleWebPermissionRequest: (PermissionRequest) -> Unit = { permissionRequest ->
        val supportedResources = supportedMediaResources(permissionRequest)
        if (supportedResources.isEmpty()) {
            // Requests that include no video or audio capture are denied outright.
            permissionRequest.deny()
        } else {
            val requiredPermissions = requiredAndroidPermissions(supportedResources)
            val missingPermissions = requiredPermissions.filter { permission ->
                ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
            }
            if (missingPermissions.isEmpty()) {
                permissionRequest.grant(supportedResources.toTypedArray())
            } else {
                pendingWebPermissionRequest.value?.deny()
                pendingWebPermissionRequest.value = permissionRequest
                val activity = context.findHostActivity()
                if (activity == null) {
                    pendingWebPermissionRequest.value = null
                    permissionRequest.deny()
                    Uni.showFailToast("当前页面无法申请相机和麦克风权限")
                } else {
                    PermissionPurposeDialog.explain(
                        activity,
                        missingPermissions,
                        "在合同实名认证或视频录制功能中拍摄画面和录制声音",
                        {
                            webPermissionLauncher.launch(missingPermissions.toTypedArray())
                        },
                        {
                            // Identity check so that a newer request parked in the meantime is not
                            // cleared by this older one's decline.
                            if (pendingWebPermissionRequest.value === permissionRequest) {
                                pendingWebPermissionRequest.value = null
                            }
                            permissionRequest.deny()
                        }
                    )
                }
            }
        }
    }
    // WebView has withdrawn the request, so the reference is only dropped, not denied; the
    // identity check keeps a newer request in place.
    val handleWebPermissionRequestCanceled: (PermissionRequest) -> Unit = { permissionRequest ->
        if (pendingWebPermissionRequest.value === permissionRequest) {
            pendingWebPermissionRequest.value = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor)
    ) {
        // onBackClick reads latestOnBack at composition time.
        NavBar(title = "授权-- 开始录制", onBackClick = latestOnBack.value)
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(backgroundColor),
            contentAlignment = Alignment.TopStart
        ) {
            // The WebView is created only after LaunchedEffect has stored a non-blank link.
            if (uri.value.isNotBlank()) {
                ContractAuthWebView(
                    url = uri.value,
                    backgroundColor = backgroundColor.toArgb(),
                    onProgressVisibleChange = { showProgress.value = it },
                    onWebViewReady = { webView.value = it },
                    onWebPermissionRequest = handleWebPermissionRequest,
                    onWebPermissionRequestCanceled = handleWebPermissionRequestCanceled,
                    onShowFileChooser = handleShowFileChooser,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // Two-dp red bar shown between onPageStarted and onPageFinished.
            if (showProgress.value) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(Color(0xFFFF3333))
                )
            }
        }
    }
}

@Composable
fun CashbookContractSettingInfoAuthAuthPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // Same page under a second entry name; it passes both arguments through unchanged.
    BookContractSettingInfoAuthAuthPage(params, onBack)
}

@Composable
private fun ContractAuthWebView(
    url: String,
    backgroundColor: Int,
    onProgressVisibleChange: (Boolean) -> Unit,
    onWebViewReady: (WebView) -> Unit,
    onWebPermissionRequest: (PermissionRequest) -> Unit,
    onWebPermissionRequestCanceled: (PermissionRequest) -> Unit,
    onShowFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
    modifier: Modifier = Modifier
) {
    // factory builds the WebView once; update runs on recomposition with the current arguments.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                // Blocks http subresources from loading inside an https page.
                settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                // Adds the app_embed token to the default user agent so the loaded site can see it
                // is embedded.
                appendAppEmbedUserAgent(settings)
                setBackgroundColor(backgroundColor)
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        onProgressVisibleChange(true)
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        onProgressVisibleChange(false)
                    }
                }
                webChromeClient = object : WebChromeClient() {
                    override fun onPermissionRequest(request: PermissionRequest?) {
                        request?.let(onWebPermissionRequest)
                    }

                    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
                        request?.let(onWebPermissionRequestCanceled)
                    }

                    override fun onShowFileChooser(
                        webView: WebView?,
                        filePathCallback: ValueCallback<Array<Uri>>?,
                        fileChooserParams: FileChooserParams?
                    ): Boolean {
                        // A missing callback or missing params returns false and leaves the
                        // chooser to WebView's default handling.
                        val callback = filePathCallback ?: return false
                        val chooserParams = fileChooserParams ?: return false
                        return onShowFileChooser(callback, chooserParams)
                    }
                }
                loadUrl(url)
                // Reports the view right away so the page can destroy it on dispose.
                onWebViewReady(this)
            }
        },
        update = { webView ->
            webView.setBackgroundColor(backgroundColor)
            if (webView.url != url) {
                webView.loadUrl(url)
            }
            onWebViewReady(webView)
        }
    )
}

private fun supportedMediaResources(request: PermissionRequest): List<String> {
    // Keeps only video and audio capture from the requested resources; a null array becomes empty.
    return request.resources.orEmpty().filter { resource ->
        resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE || resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE
    }
}

private fun requiredAndroidPermissions(resources: List<String>): List<String> {
    // Maps video to CAMERA and audio to RECORD_AUDIO in that order; for example, audio alone gives
    // only RECORD_AUDIO.
    return buildList {
        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in resources) add(Manifest.permission.CAMERA)
        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in resources) add(Manifest.permission.RECORD_AUDIO)
    }
}

private fun createAuthFileChooserIntent(params: WebChromeClient.FileChooserParams): Intent? {
    // Matching ignores case and padding, so an accept type of " Video/MP4 " counts as video.
    val acceptsVideo = params.acceptTypes.orEmpty().any { type ->
        type.trim().lowercase().startsWith("video/")
    }
    // A capture request that accepts video goes straight to the camera's video capture; anything
    // else uses WebView's own chooser intent.
    if (params.isCaptureEnabled && acceptsVideo) {
        return Intent(MediaStore.ACTION_VIDEO_CAPTURE)
    }
    return try {
        // A failure to build the intent returns null, and the caller reports it with a toast.
        params.createIntent()
    } catch (_: Throwable) {
        null
    }
}

private fun requiredCapturePermissions(intent: Intent): List<String> {
    return if (intent.action == MediaStore.ACTION_VIDEO_CAPTURE) {
        listOf(Manifest.permission.CAMERA)
    } else {
        emptyList()
    }
}

private fun appendAppEmbedUserAgent(settings: WebSettings) {
    val currentUserAgent = settings.userAgentString.orEmpty()
    // Splits on runs of whitespace and drops any existing app_embed token in any case. Example: "A
    // B App_Embed" becomes "A B app_embed", so repeated calls never stack the token.
    val tokens = currentUserAgent
        .trim()
        .split(Regex("\\s+"))
        .filter { it.isNotBlank() && !it.equals(APP_EMBED_USER_AGENT, ignoreCase = true) }
    settings.userAgentString = (tokens + APP_EMBED_USER_AGENT).joinToString(" ")
}

/**
 * Token appended to the user agent by appendAppEmbedUserAgent.
 */
private const val APP_EMBED_USER_AGENT = "app_embed"

// 解析 URI 入参，兼容键名 uri / url / item，以及值为 JSON 字符串或 Map 的包装情况。
private fun resolveAuthUri(params: Map<String, Any?>): String {
    // The params map itself is the first map level searched for the link.
    return resolveAuthUriValue(params)
}

private fun resolveAuthUriValue(raw: Any?): String {
    // Recursive dispatch; null and unsupported types such as numbers or JSONObject.NULL give an
    // empty string so the caller moves on to the next candidate.
    return when (raw) {
        null -> ""
        is String -> resolveAuthUriText(raw)
        is Map<*, *> -> resolveAuthUriMap(raw)
        is JSONObject -> resolveAuthUriMap(raw.toMap())
        else -> ""
    }
}

private fun resolveAuthUriText(raw: String): String {
    val trimmed = raw.trim()
    if (trimmed.isBlank()) return ""
    // Brace-wrapped text is tried as JSON first; if parsing fails or finds no link, the trimmed
    // text itself is returned. For example, "{}" returns "{}".
    if (trimmed.startsWith("{") && trimmed.endsWith("}")) {
        val fromJson = runCatching { resolveAuthUriMap(JSONObject(trimmed).toMap()) }.getOrNull().orEmpty()
        if (fromJson.isNotBlank()) return fromJson
    }
    return trimmed
}

private fun resolveAuthUriMap(raw: Map<*, *>): String {
    // Keys are stringified so maps with non-String keys can be searched; if two keys give the same
    // string, the later entry wins.
    val map = raw.entries.associate { (key, value) -> key.toString() to value }
    // Candidates are tried in the order uri, url, item, and the first non-blank one wins. Each is
    // resolved recursively, so {"item": "{\"url\":\"abc\"}"} yields "abc".
    val candidates = listOf(map["uri"], map["url"], map["item"])
    for (candidate in candidates) {
        val resolved = resolveAuthUriValue(candidate)
        if (resolved.isNotBlank()) return resolved
    }
    return ""
}

private fun JSONObject.toMap(): Map<String, Any?> {
    // Uses opt, so an explicit JSON null comes through as JSONObject.NULL and resolves to an empty
    // string.
    return buildMap {
        keys().forEach { key ->
            put(key, opt(key))
        }
    }
}
