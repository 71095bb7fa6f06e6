/*
 * Shows a contract-signing web page in an embedded WebView under a nav bar, or a centred notice
 * when the route params give no URL. Route params are first turned into a title and a URL. The
 * page composable then keeps remembered state: the live WebView, a loading flag, a pending web
 * media request, a file-chooser callback, and a chooser intent waiting on runtime permissions. The
 * WebView callbacks fill this state and the helper functions below read and clear it, with
 * CommonWebPageActivityResultBridge handling runtime permissions and activity launches. Links with
 * non-web schemes are handed to external apps, and on dispose all pending work is denied or
 * cancelled and the WebView is destroyed.
 */
package cn.valrorio.book.pages.book.contract.signature

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.pages.common.webpage.CommonWebPageActivityResultBridge
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import org.json.JSONObject

/**
 * These package names pin app-scheme intents to one target app, and they also pick which
 * install-hint toast is shown when an intent: link fails.
 */
private const val ALIPAY_PACKAGE_NAME = "com.eg.android.AlipayGphone"
/**
 * Token that appendAppEmbedUserAgent adds to the WebView user agent.
 */
private const val APP_EMBED_USER_AGENT = "app_embed"
private const val WECHAT_PACKAGE_NAME = "com.tencent.mm"

/**
 * Passes params and onBack unchanged to CashbookContractSignatureSignaturePage.
 */
@Composable
fun BookContractSignatureSignaturePage(
  params: Map<String, Any?> = emptyMap(),
  onBack: () -> Unit = {}
) {
  CashbookContractSignatureSignaturePage(params = params, onBack = onBack)
}

@Composable
fun CashbookContractSignatureSignaturePage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}) {
  val context = LocalContext.current
  // The params are parsed again only when a different params map arrives, not on every
  // recomposition.
  val safeParams = remember(params) { toSignatureRouteState(params) }
  // NavBar always calls the latest onBack, even though the lambda passed to it is created once.
  val stableOnBack by rememberUpdatedState(onBack)
  val pageBgColor = colorResource(id = R.color.color_FFFFFF)
  val currentWebView = remember { mutableStateOf<WebView?>(null) }
  // Keyed on the URL, so a new URL starts with a fresh flag that the effect below can set.
  val isLoading = remember(safeParams.url) { mutableStateOf(false) }
  // Holds at most one web media request that is waiting on runtime permissions.
  val pendingPermissionRequest = remember { mutableStateOf<PermissionRequest?>(null) }
  // The WebView's file result callback. Every path takes it out of this state before invoking it,
  // so it is answered at most once.
  val filePathCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
  // This intent and the permission list below are kept while the permission dialog is open, and
  // launchPendingFileChooser takes both and clears them.
  val pendingChooserIntent = remember { mutableStateOf<Intent?>(null) }
  val pendingChooserPermissions = remember { mutableStateOf<List<String>>(emptyList()) }

  // A non-blank URL turns the loading indicator on, and onWebLoad turns it off when the first page
  // finishes. A blank URL only hides the indicator.
  LaunchedEffect(safeParams.url) {
    if (safeParams.url.isNotBlank()) {
      isLoading.value = true
      Uni.showLoading("加载中...")
    } else {
      Uni.hideLoading()
    }
  }

  // Keyed on Unit, so this cleanup runs only when the page leaves composition.
  DisposableEffect(Unit) {
    onDispose {
      if (isLoading.value) Uni.hideLoading()
      // Denying the request here means the page gets an answer instead of waiting on a request
      // that will never be resolved.
      pendingPermissionRequest.value?.deny()
      pendingPermissionRequest.value = null
      // Sends null to any open chooser callback, so the page sees an empty selection.
      cancelFileChooser(filePathCallback)
      pendingChooserIntent.value = null
      pendingChooserPermissions.value = emptyList()
      // Both clients are replaced before teardown so that late callbacks cannot reach this page's
      // state. The view is also detached from its parent before destroy().
      currentWebView.value?.let { web ->
        web.stopLoading()
        web.webViewClient = WebViewClient()
        web.webChromeClient = WebChromeClient()
        (web.parent as? ViewGroup)?.removeView(web)
        web.removeAllViews()
        web.destroy()
      }
      currentWebView.value = null
    }
  }
  val view = LocalView.current
  val density = LocalDensity.current
  // Ignoring visibility gives the bar's height even while the bar is hidden. The value is 0 when
  // the view has no root insets yet.
  val navBarBottomPx = ViewCompat.getRootWindowInsets(view)
    ?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
    ?.bottom ?: 0
  // Example: with 0dp of visible inset padding and a 48dp bar height from the root insets,
  // bottomGap is 48dp. When both are 0, it falls back to 20dp.
  val navBarBottomDp = with(density) { navBarBottomPx.toDp() }
  // Keep at least 20dp below the content, more if the navigation bar is taller.
  val bottomGap = maxOf(WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(), navBarBottomDp, 20.dp)

  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(pageBgColor)
      .padding(bottom = bottomGap),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    NavBar(
      title = safeParams.title,
      onBackClick = stableOnBack
    )

    // The WebView is created only for a non-blank URL; otherwise the notice column below is shown.
    if (safeParams.url.isNotBlank()) {
      SignatureWebView(
        url = safeParams.url,
        backgroundColor = pageBgColor,
        onWebLoad = {
          if (isLoading.value) {
            // onPageFinished fires for every page and redirect, but the flag makes only the first
            // one hide the indicator.
            isLoading.value = false
            Uni.hideLoading()
          }
        },
        onWebViewReady = { webView -> currentWebView.value = webView },
        onWebPermissionRequest = { request ->
          if (!isSecureWebOrigin(request.origin)) {
            // Only https origins may reach the camera or microphone; a null origin or any other
            // scheme is denied.
            request.deny()
            return@SignatureWebView
          }

          val supported = supportedMediaResources(request)
          if (supported.isEmpty()) {
            // A request with no video or audio capture resource is denied, because nothing in it
            // can be granted.
            request.deny()
            return@SignatureWebView
          }

          val missing = requiredAndroidPermissions(supported).filter { permission ->
            ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
          }
          if (missing.isEmpty()) {
            // Only the supported subset is granted. For example, a request for video plus another
            // resource gets just the video resource.
            request.grant(supported.toTypedArray())
          } else {
            // A newer request replaces the pending one, and the older one is denied first so that
            // it is not left unanswered.
            pendingPermissionRequest.value?.deny()
            pendingPermissionRequest.value = request
            // The bridge's result is not used here, because finishWebMediaPermissionRequest checks
            // each permission again itself.
            val launched = CommonWebPageActivityResultBridge.requestWebPermissions(missing.toTypedArray()) {
              finishWebMediaPermissionRequest(
                pendingRequestState = pendingPermissionRequest,
                context = context
              )
            }
            // If the bridge could not start the request, the finish step runs at once. Since the
            // permissions are still missing, it denies the request.
            if (!launched) {
              finishWebMediaPermissionRequest(
                pendingRequestState = pendingPermissionRequest,
                context = context
              )
            }
          }
        },
        onWebPermissionRequestCanceled = { request ->
          if (pendingPermissionRequest.value === request) {
            // The page withdrew this request. Clearing it makes a later
            // finishWebMediaPermissionRequest call do nothing instead of granting a stale request.
            pendingPermissionRequest.value = null
          }
        },
        onShowFileChooser = { callback, fileChooserParams ->
          cancelFileChooser(filePathCallback)
          filePathCallback.value = callback
          val intent = createSignatureFileChooserIntent(fileChooserParams)
          if (intent == null) {
            // Returning false tells the WebView the chooser was not handled, so the callback is
            // dropped without being called.
            filePathCallback.value = null
            Uni.showFailToast("当前设备无法打开文件选择")
            return@SignatureWebView false
          }
          val required = requiredCapturePermissions(intent)
          val missing = required.filter { permission ->
            ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
          }
          if (missing.isEmpty()) {
            // If the launch fails, cancelFileChooser answers the callback with null.
            if (!launchFileChooser(filePathCallback, intent)) {
              cancelFileChooser(filePathCallback)
              Uni.showFailToast("当前设备无法打开拍摄或文件选择")
            }
          } else {
            // The intent and the full required list, not only the missing permissions, are stored
            // for the check after the dialog closes.
            pendingChooserIntent.value = intent
            pendingChooserPermissions.value = required
            // The bridge passes in its granted flag, and launchPendingFileChooser still checks
            // each permission before launching.
            val launched = CommonWebPageActivityResultBridge.requestFilePermissions(missing.toTypedArray()) { granted ->
              launchPendingFileChooser(
                intentState = pendingChooserIntent,
                permissionsState = pendingChooserPermissions,
                context = context,
                filePathCallbackState = filePathCallback,
                permissionsGranted = granted
              )
            }
            // If the permission request could not start, the pending chooser runs with granted =
            // false, which cancels it and shows the permission toast.
            if (!launched) {
              launchPendingFileChooser(
                intentState = pendingChooserIntent,
                permissionsState = pendingChooserPermissions,
                context = context,
                filePathCallbackState = filePathCallback,
                permissionsGranted = false
              )
            }
          }
          true
        },
        modifier = Modifier
          .fillMaxSize()
          .weight(1f)
      )
    } else {
      // Notice shown in the same weighted slot the WebView would fill.
      Column(
        modifier = Modifier
          .fillMaxSize()
          .weight(1f)
          .background(pageBgColor),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
      ) {
        // The font size goes through the display service rather than a fixed sp value.
        Text(
          text = "签署链接为空",
          color = colorResource(id = R.color.color_8B8B8B),
          fontSize = getDisplayService().getFontSize(14f).sp
        )
      }
    }
  }
}

/**
 * Embeds a WebView through AndroidView. The factory builds, configures and first loads the view
 * once, while update reloads only when the URL differs from the URL stored in the view's tag. Both
 * paths hand the instance to onWebViewReady, so the parent always holds the current view for
 * disposal. Page-finish, navigation, permission and file-chooser events are forwarded to the
 * callbacks given by the parent.
 */
@Composable
private fun SignatureWebView(
  url: String,
  backgroundColor: Color,
  onWebLoad: () -> Unit,
  onWebViewReady: (WebView) -> Unit,
  onWebPermissionRequest: (PermissionRequest) -> Unit,
  onWebPermissionRequestCanceled: (PermissionRequest) -> Unit,
  onShowFileChooser: (ValueCallback<Array<Uri>>, WebChromeClient.FileChooserParams) -> Boolean,
  modifier: Modifier = Modifier
) {
  AndroidView(
    factory = { context ->
      WebView(context).apply {
        layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        )

        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.mediaPlaybackRequiresUserGesture = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        // The user agent is rewritten only at creation; update never touches it.
        appendAppEmbedUserAgent(settings)
        setBackgroundColor(backgroundColor.toArgb())

        webViewClient = object : WebViewClient() {
          override fun onPageFinished(view: WebView?, uri: String?) {
            super.onPageFinished(view, uri)
            // Runs for every finished page, and the parent decides whether to act on it.
            onWebLoad()
          }

          override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Returning true keeps the WebView from loading the URL itself.
            return handleSignatureNavigation(view, request.url)
          }
        }

        webChromeClient = object : WebChromeClient() {
          override fun onPermissionRequest(request: PermissionRequest) {
            onWebPermissionRequest(request)
          }

          override fun onPermissionRequestCanceled(request: PermissionRequest?) {
            // Null cancellations are ignored.
            request?.let(onWebPermissionRequestCanceled)
          }

          override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
          ): Boolean {
            // The Boolean goes back to the WebView unchanged; true means the callback will be
            // answered later.
            return onShowFileChooser(filePathCallback, fileChooserParams)
          }
        }

        // The tag remembers the loaded url so updates only reload on change.
        tag = url
        // The tag is set before loading so that the first update pass sees the same URL and does
        // not load it a second time.
        loadUrl(url)
        onWebViewReady(this)
      }
    },
    modifier = modifier.background(backgroundColor),
    update = { webView ->
      webView.setBackgroundColor(backgroundColor.toArgb())
      if (webView.tag != url) {
        // Comparing against the tag avoids a reload on recompositions that only change the
        // background colour.
        webView.tag = url
        webView.loadUrl(url)
      }
      onWebViewReady(webView)
    }
  )
}

/**
 * Runs after the permission dialog, or at once if it could not open. It takes the pending request
 * and clears it, so a second call or a cancelled request does nothing. The supported resources are
 * granted only if every Android permission they need is now held; otherwise the request is denied
 * and a toast is shown.
 */
private fun finishWebMediaPermissionRequest(
  pendingRequestState: MutableState<PermissionRequest?>,
  context: Context
) {
  val request = pendingRequestState.value ?: return
  pendingRequestState.value = null
  val supported = supportedMediaResources(request)
  if (supported.isEmpty()) {
    request.deny()
    Uni.showFailToast("请允许相机和麦克风权限后再试")
    return
  }
  val hasAllPermissions = requiredAndroidPermissions(supported).all { permission ->
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
  }
  if (hasAllPermissions) {
    request.grant(supported.toTypedArray())
  } else {
    request.deny()
    Uni.showFailToast("请允许相机和麦克风权限后再试")
  }
}

/**
 * The state is cleared before the callback is invoked, so re-entrant calls find nothing. It does
 * nothing when no callback is stored.
 */
private fun cancelFileChooser(state: MutableState<ValueCallback<Array<Uri>>?>) {
  val callback = state.value
  state.value = null
  callback?.onReceiveValue(null)
}

/**
 * Returns whether the bridge launched the chooser. The result handler reads the callback at result
 * time, so a chooser cancelled in the meantime delivers nothing.
 */
private fun launchFileChooser(
  filePathCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
  intent: Intent
): Boolean {
  return CommonWebPageActivityResultBridge.launchFileChooser(intent) { resultCode, data ->
    val callback = filePathCallbackState.value
    filePathCallbackState.value = null
    callback?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data))
  }
}

/**
 * Reads the pending intent and permissions and clears them first, so a repeated call finds no
 * intent and only cancels. A launch needs the granted flag and every stored permission held. For
 * example, granted = true with CAMERA still denied makes hasAllPermissions false, which cancels
 * with the permission message. An empty list with granted = true counts as all held.
 */
private fun launchPendingFileChooser(
  intentState: MutableState<Intent?>,
  permissionsState: MutableState<List<String>>,
  context: Context,
  filePathCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
  permissionsGranted: Boolean
) {
  val intent = intentState.value
  val permissions = permissionsState.value
  intentState.value = null
  permissionsState.value = emptyList()
  val hasAllPermissions = permissionsGranted && permissions.all { permission ->
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
  }
  if (intent == null || !hasAllPermissions || !launchFileChooser(filePathCallbackState, intent)) {
    cancelFileChooser(filePathCallbackState)
    Uni.showFailToast(if (hasAllPermissions) "当前设备无法打开拍摄或文件选择" else "请允许相机权限后再试")
  }
}

/**
 * Keeps only video and audio capture; a null resources array gives an empty list.
 */
private fun supportedMediaResources(request: PermissionRequest): List<String> {
  return request.resources.orEmpty().filter { resource ->
    resource == PermissionRequest.RESOURCE_VIDEO_CAPTURE ||
      resource == PermissionRequest.RESOURCE_AUDIO_CAPTURE
  }
}

// Maps web media resources to the Android runtime permissions they need.
private fun requiredAndroidPermissions(permissions: List<String>): List<String> {
  // Example: [VIDEO, AUDIO] gives [CAMERA, RECORD_AUDIO], and audio alone gives [RECORD_AUDIO].
  // The output order follows these checks, not the input order.
  return buildList {
    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in permissions) add(Manifest.permission.CAMERA)
    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in permissions) add(Manifest.permission.RECORD_AUDIO)
  }
}

/**
 * A null URI or a null scheme compares unequal to "https", so the result is false.
 */
private fun isSecureWebOrigin(uri: Uri?): Boolean = uri?.scheme.equals("https", ignoreCase = true)

// Web schemes stay in the WebView; app schemes are handed to Alipay, WeChat or another external app.
private fun handleSignatureNavigation(webView: WebView, uri: Uri?): Boolean {
  // With no URI, false lets the WebView handle the navigation itself.
  if (uri == null) return false
  // Schemes are compared in lower case, and a missing scheme becomes "", which stays in the
  // WebView.
  when (uri.scheme.orEmpty().lowercase()) {
    "http", "https", "blob", "data", "file", "about", "javascript", "" -> return false
    "alipays", "alipay", "alipayqr" -> {
      val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        setPackage(ALIPAY_PACKAGE_NAME)
        addCategory(Intent.CATEGORY_BROWSABLE)
      }
      // App-scheme branches return true even when the launch fails, so the WebView never tries to
      // load the scheme itself.
      if (!startSignatureExternalIntent(webView, intent)) {
        Uni.showFailToast("请先安装支付宝后再试")
      }
      return true
    }
    "intent" -> {
      // A malformed intent: URI gives null instead of an exception.
      val intent = runCatching {
        Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
      }.getOrNull()
      if (intent == null) {
        Uni.showFailToast("无法打开认证应用")
        return true
      }
      intent.addCategory(Intent.CATEGORY_BROWSABLE)
      // With the component and selector cleared, the intent resolves only through its action,
      // data, package and the BROWSABLE category.
      intent.component = null
      intent.selector = null
      // The fallback is read before the launch attempt and is used only if the launch fails.
      val fallbackUrl = intent.getStringExtra("browser_fallback_url")
      if (!startSignatureExternalIntent(webView, intent)) {
        // Only an http or https fallback is loaded in the WebView. Otherwise the toast is chosen
        // by the intent's package.
        if (!fallbackUrl.isNullOrBlank() && Uri.parse(fallbackUrl).scheme?.lowercase() in setOf("http", "https")) {
          webView.loadUrl(fallbackUrl)
        } else {
          val message = when (intent.`package`) {
            ALIPAY_PACKAGE_NAME -> "请先安装支付宝后再试"
            WECHAT_PACKAGE_NAME -> "请先安装微信后再试"
            else -> "无法打开认证应用"
          }
          Uni.showFailToast(message)
        }
      }
      return true
    }
    "wechat", "weixin" -> {
      val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        setPackage(WECHAT_PACKAGE_NAME)
        addCategory(Intent.CATEGORY_BROWSABLE)
      }
      if (!startSignatureExternalIntent(webView, intent)) {
        Uni.showFailToast("请先安装微信后再试")
      }
      return true
    }
    else -> {
      // Any other scheme, such as tel, goes to whichever app can view it.
      val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
      }
      if (!startSignatureExternalIntent(webView, intent)) {
        Uni.showFailToast("未找到可打开此页面的应用")
      }
      return true
    }
  }
}

/**
 * A non-Activity context needs NEW_TASK to start an activity. Any exception from startActivity,
 * such as no matching app, becomes false.
 */
private fun startSignatureExternalIntent(webView: WebView, intent: Intent): Boolean {
  val context = webView.context
  if (context !is Activity) {
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
  }
  return runCatching {
    context.startActivity(intent)
    true
  }.getOrDefault(false)
}

private fun createSignatureFileChooserIntent(params: WebChromeClient.FileChooserParams): Intent? {
  val acceptTypes = params.acceptTypes.orEmpty()
  val videoOnly = acceptTypes.any { type ->
    type.trim().lowercase().let { it == "video/*" || it.startsWith("video/") }
  }
  if (params.isCaptureEnabled && videoOnly) {
    return Intent(MediaStore.ACTION_VIDEO_CAPTURE)
  }
  return runCatching { params.createIntent() }.getOrNull()
}

/**
 * Only the direct video-capture intent needs CAMERA here; intents from createIntent need no
 * permission in this check.
 */
private fun requiredCapturePermissions(intent: Intent): List<String> {
  return if (intent.action == MediaStore.ACTION_VIDEO_CAPTURE) {
    listOf(Manifest.permission.CAMERA)
  } else {
    emptyList()
  }
}

// Appends the embed marker to the user agent exactly once.
private fun appendAppEmbedUserAgent(settings: WebSettings) {
  val userAgent = settings.userAgentString.orEmpty()
  // Splits on runs of whitespace, drops any existing copy of the token in any case, and appends
  // one copy. For example, "A  app_embed B" becomes "A B app_embed".
  settings.userAgentString = userAgent.trim().split(Regex("\\s+"))
    .filter { it.isNotBlank() && !it.equals(APP_EMBED_USER_AGENT, ignoreCase = true) }
    .plus(APP_EMBED_USER_AGENT)
    .joinToString(" ")
}

/**
 * The title falls back to a fixed default when blank. The URL is taken from "url", then "uri",
 * then "href", each trimmed, so an href of " abc " gives "abc".
 */
private fun toSignatureRouteState(params: Map<String, Any?>): SignatureRouteState {
  val normalizedParams = unwrapSignatureRouteParams(params)
  return SignatureRouteState(
    title = normalizedParams.signatureText("title").trim().ifBlank { "签署合同" },
    url = normalizedParams.signatureText("url").trim()
      .ifBlank { normalizedParams.signatureText("uri").trim() }
      .ifBlank { normalizedParams.signatureText("href").trim() }
  )
}

// Route params may be nested under "data" or "params".
private fun unwrapSignatureRouteParams(params: Map<String, Any?>): Map<String, Any?> {
  // The first non-empty map among "data" and "params" wins. When one is found, top-level keys are
  // ignored completely.
  return params.signatureMap("data").takeIf { it.isNotEmpty() }
    ?: params.signatureMap("params").takeIf { it.isNotEmpty() }
    ?: params
}

private fun Map<String, Any?>.signatureText(key: String, default: String = ""): String {
  // A missing key, JSONObject.NULL or an unsupported type gives the default. Numbers and booleans
  // become text, so 12 gives "12".
  val value = this[key] ?: return default
  return when (value) {
    JSONObject.NULL -> default
    is String -> value
    is Number, is Boolean -> value.toString()
    else -> default
  }
}

// Accepts a map, a JSONObject or a JSON object string.
private fun Map<String, Any?>.signatureMap(key: String): Map<String, Any?> {
  // Map keys are turned into strings. Blank or invalid JSON strings, and any other type, give an
  // empty map.
  return when (val value = this[key]) {
    null, JSONObject.NULL -> null
    is Map<*, *> -> value.entries.associate { it.key.toString() to it.value }
    is JSONObject -> value.toSignatureMap()
    is String -> value.trim().takeIf { it.isNotBlank() }?.let { text ->
      runCatching { JSONObject(text).toSignatureMap() }.getOrNull()
    }
    else -> null
  } ?: emptyMap()
}

/**
 * A LinkedHashMap keeps the JSON key order, and nested objects are converted recursively.
 */
private fun JSONObject.toSignatureMap(): Map<String, Any?> {
  val map = LinkedHashMap<String, Any?>()
  val iterator = keys()
  while (iterator.hasNext()) {
    val key = iterator.next()
    map[key] = opt(key).toSignatureJsonValue()
  }
  return map
}

private fun Any?.toSignatureJsonValue(): Any? {
  // JSONObject.NULL becomes a real null. Non-object values, including arrays, pass through
  // unchanged.
  if (this == null || this == JSONObject.NULL) return null
  return if (this is JSONObject) toSignatureMap() else this
}

/**
 * Value used as the remembered route state; equality compares the title and URL.
 */
private data class SignatureRouteState(
  val title: String,
  val url: String
)
