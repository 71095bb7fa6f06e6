/*
 * Shows a car maintenance report as either an embedded web page or a scrollable list of images
 * with a full-screen preview, and lets the user share it. The navigation params are parsed once
 * into MaintenancePageParams by a chain of lenient readers that accept maps, JSON objects, JSON
 * strings or bare http(s) URLs. Pressing share runs onShareClick, which checks the bill and user
 * ids, asks the server for share data, converts the reply into MaintenanceShareInfo and only then
 * opens the share drawer. The page holds the WebView created by MaintenanceWebView so it can tear
 * it down when the page leaves composition.
 */
package cn.valrorio.shop.pages.shop.car.maintenance

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.layout.ContentScale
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
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getShareService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame
import cn.valrorio.core.services.getHttpManager
import cn.valrorio.shop.R
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private const val WX_SCENE_SESSION = 0
private const val WX_SCENE_TIMELINE = 1

@Composable
fun ShopCarMaintenancePage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Keyed on params, so parsing reruns only when a new map instance arrives, not on every
    // recomposition.
    val pageParams = remember(params) { params.toMaintenancePageParams() }
    val isDarkMode by getDisplayService().isDarkMode().collectAsState()
    val scope = rememberCoroutineScope()
    val shareDrawerController = remember { ShareDrawerController() }
    // Filled by the onWebViewReady callback of MaintenanceWebView and read only in onDispose
    // below, so the native view can be destroyed with the page.
    var maintenanceWebView by remember { mutableStateOf<WebView?>(null) }
    // Null means no preview is open; an index opens ImagePreviewDialog at that image.
    var previewIndex by remember { mutableStateOf<Int?>(null) }
    LaunchedEffect(pageParams) {
        // With no positive bill id and no report content there is nothing to show, so the page
        // toasts a failure and leaves at once.
        if (pageParams.billId <= 0L && pageParams.hasReportContent.not()) {
            Uni.showFailToast("\u9875\u9762\u53c2\u6570\u9519\u8bef")
            onBack()
        }
    }
    // Keyed on Unit, so this teardown runs once, when the page leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            maintenanceWebView?.apply {
                stopLoading()
                // Swapping in a plain client drops the custom onPageFinished, so a late callback
                // cannot write loading state for a page that is gone.
                webViewClient = WebViewClient()
                removeAllViews()
                (parent as? ViewGroup)?.removeView(this)
                // The view is detached from its parent before destroy() so no destroyed view stays
                // in a layout.
                destroy()
            }
            // Clearing the reference keeps a later dispose from touching the destroyed view.
            maintenanceWebView = null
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
                title = "\u8f66\u51b5\u7ef4\u4fdd\u8bb0\u5f55\u8be6\u60c5",
                rightText = "\u5206\u4eab",
                backIconColor = colorResource(R.color.color_333333),
                rightTextFontSize = 16,
                onBackClick = onBack,
                onRightClick = { onShareClick(pageParams, scope, shareDrawerController) }
            )
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(colorResource(R.color.color_FFFFFF))
            ) {
                // A web page wins only when the type is "link" and the link is non-blank;
                // otherwise images are shown if any exist, and with neither the area stays empty.
                when {
                    pageParams.maintenance.name == "link" && pageParams.link.isNotBlank() -> {
                        MaintenanceWebView(
                            url = toMaintenanceLinkPath(pageParams.link),
                            isDarkMode = isDarkMode,
                            onWebViewReady = { maintenanceWebView = it },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                    pageParams.imageList.isNotEmpty() -> {
                        MaintenanceImages(
                            imageList = pageParams.imageList,
                            onPreview = { index ->
                                previewIndex = index
                            },
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }

            }
        }
        ShareDrawer(controller = shareDrawerController)
        val currentPreviewIndex = previewIndex
        // The empty check also guards coerceIn: with an empty list lastIndex is -1, and
        // coerceIn(0, -1) would throw.
        if (currentPreviewIndex != null && pageParams.imageList.isNotEmpty()) {
            ImagePreviewDialog(
                urls = pageParams.imageList,
                initialIndex = currentPreviewIndex.coerceIn(0, pageParams.imageList.lastIndex),
                onDismiss = { previewIndex = null }
            )
        }
    }
}

/**
 * Opens the drawer with four actions built around one MaintenanceShareInfo. The first two launch
 * their share calls in the page's coroutine scope, so they are cancelled if the page leaves
 * composition. The last two run synchronously and stop with a toast when href is blank.
 */
private fun openShareDrawer(
    controller: ShareDrawerController,
    scope: CoroutineScope,
    info: MaintenanceShareInfo
) {
    controller.open(
        ShareDrawerOptions(
            items = listOf(
                ShareDrawerItem(
                    id = "wechat_friend",
                    label = "\u5fae\u4fe1\u597d\u53cb",
                    iconRes = R.drawable.wx,
                    onClick = {
                        scope.launch { shareShopCarWebToFriend(info) }
                    }
                ),
                ShareDrawerItem(
                    id = "wechat_timeline",
                    label = "\u670b\u53cb\u5708",
                    iconRes = R.drawable.pyq,
                    onClick = {
                        scope.launch { shareShopCarWebToTimeline(info) }
                    }
                ),
                ShareDrawerItem(
                    id = "wxwork",
                    label = "\u4f01\u4e1a\u5fae\u4fe1",
                    iconRes = R.drawable.wxwork,
                    onClick = {
                        if (info.href.isBlank()) {
                            Uni.showToast("\u6682\u65e0\u53ef\u5206\u4eab\u94fe\u63a5")
                            return@ShareDrawerItem
                        }
                        Uni.showToast("\u8bf7\u5728\u7cfb\u7edf\u5206\u4eab\u9762\u677f\u9009\u62e9\u4f01\u4e1a\u5fae\u4fe1")
                        getShareService().share(
                            platform = SharePlatform.SYSTEM,
                            content = ShareContent(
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
                    label = "\u590d\u5236\u94fe\u63a5",
                    iconRes = R.drawable.copy,
                    onClick = {
                        if (info.href.isBlank()) {
                            Uni.showToast("\u6682\u65e0\u53ef\u590d\u5236\u94fe\u63a5")
                            return@ShareDrawerItem
                        }
                        Uni.setClipboardData(info.href)
                        Uni.showSuccessToast("\u590d\u5236\u6210\u529f")
                    }
                )
            )
        )
    )
}

/**
 * Fetches share data on demand rather than at page load: it checks the bill id, then the logged-in
 * user id, and only then posts both to the share-token endpoint. Any non-200 code, empty payload
 * or thrown exception ends with a toast and no drawer.
 */
private fun onShareClick(
    params: MaintenancePageParams,
    scope: CoroutineScope,
    controller: ShareDrawerController
) {
    if (params.billId <= 0L) {
        Uni.showToast("\u7f3a\u5c11\u8f66\u8f86\u4fe1\u606f")
        return
    }
    // A user id of zero or below is treated as not logged in.
    val userId = getUserService().getUser().userId
    if (userId <= 0L) {
        Uni.showToast("\u7528\u6237\u4fe1\u606f\u7f3a\u5931")
        return
    }
    scope.launch {
        Uni.showLoading("\u8bf7\u7a0d\u5019...")
        try {
            val response = getHttpManager().post<Map<String, Any?>>(
                url = "bill/get/share/maintenanceToken",
                data = mapOf(
                    "userId" to userId,
                    "billId" to params.billId
                )
            )
            // Loading is hidden before the result is checked, so every exit from the try block
            // leaves no spinner behind.
            Uni.hideLoading()
            // responseCode reads "code", then "status", then 0, so a reply with neither key counts
            // as a failure. The server "msg" is shown when it is a string, number or boolean,
            // otherwise a default message.
            if (response.responseCode != 200) {
                Uni.showFailToast(response["msg"].asString("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5"))
                return@launch
            }
            val shareInfo = response["data"].toMaintenanceShareInfo()
            // The drawer opens if any one of href, title or summary is present; imageUrl alone is
            // not enough.
            if (shareInfo.href.isBlank() && shareInfo.title.isBlank() && shareInfo.summary.isBlank()) {
                Uni.showToast("\u6682\u65e0\u53ef\u5206\u4eab\u5185\u5bb9")
                return@launch
            }
            openShareDrawer(
                controller = controller,
                scope = scope,
                info = shareInfo
            )
        } catch (e: Exception) {
            // Covers transport and parsing failures alike with the same network-error toast.
            Uni.hideLoading()
            Uni.showFailToast("\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5")
        }
    }
}

@Composable
private fun MaintenanceImages(
    imageList: List<String>,
    onPreview: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyColumn(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF))
    ) {
        // The key joins index and URL, so the same image URL listed twice still gets two distinct
        // keys.
        itemsIndexed(imageList, key = { index, item -> "$index-$item" }) { index, item ->
            MaintenanceImagesItem(imageList, onPreview)(this, index)
        }
        // One extra item is always appended after the images.
        item {
            ComposableSingletonsMaintenance.lambda(this)
        }
    }
}

@Composable
private fun MaintenanceWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on url, so a new address resets this to false and the loading text shows again until
    // the new page reveals itself.
    var loaded by remember(url) { mutableStateOf(false) }
    // A one-slot array is a mutable holder that survives recomposition without triggering it. It
    // is remembered without a key, so update can compare the last loaded URL with the current one.
    val loadedUrl = remember { arrayOf(url) }

    Box(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // The text is drawn under the WebView, which starts at alpha 0, so the text stays visible
        // until the page is revealed.
        if (!loaded) {
            Text(
                text = "\u52a0\u8f7d\u4e2d...",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
        AndroidView(
            factory = { ctx: Context ->
                WebView(ctx).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Starts invisible, so no blank or half-drawn page flashes before the first
                    // frame.
                    alpha = 0f
                    setMaintenanceBackground(isDarkMode)
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    configureMaintenanceForceDark(isDarkMode)
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // Hide the loading text only once the page has drawn its first frame
                            view?.let { revealMaintenanceWebView(it) { loaded = true } }
                        }
                    }
                    // factory runs only once per view; later URL changes go through the update
                    // block.
                    loadUrl(url)
                    // Called from both factory and update, so the page always holds the live
                    // instance for disposal.
                    onWebViewReady(this)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                webView.setMaintenanceBackground(isDarkMode)
                webView.configureMaintenanceForceDark(isDarkMode)
                if (loadedUrl[0] != url) {
                    loadedUrl[0] = url
                    // Cancels any reveal animation still running for the old page and hides the
                    // view again, so the new page goes through the same reveal path.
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
 * Delegates to the shared first-frame reveal helper, passing onReady through unchanged.
 */
internal fun revealMaintenanceWebView(view: WebView, onReady: () -> Unit) {
    view.revealWebViewAfterFirstVisualFrame(onReady = onReady)
}

/**
 * Gives the empty WebView a surface colour matching the theme, so areas the page has not painted
 * blend in: a dark grey (39, 39, 39) in dark mode, white otherwise.
 */
private fun WebView.setMaintenanceBackground(isDarkMode: Boolean) {
    setBackgroundColor(
        if (isDarkMode) {
            Color.rgb(39, 39, 39)
        } else {
            Color.WHITE
        }
    )
}

private fun WebView.configureMaintenanceForceDark(isDarkMode: Boolean) {
    // forceDark is only set on Android 10 (Q) and later; on older versions the page keeps its own
    // colours.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDarkMode) {
            WebSettings.FORCE_DARK_ON
        } else {
            WebSettings.FORCE_DARK_OFF
        }
    }
}

/**
 * Reads nested params when "data" holds a map or a JSON object string, otherwise reads the map
 * itself. billId defaults to 0 when missing or unparseable.
 */
private fun Map<String, Any?>.toMaintenancePageParams(): MaintenancePageParams {
    val data = this["data"].asMap() ?: this
    val billId = data["billId"].asLong(0L)
    // The first non-null key wins, in this order, so a present but blank "maintenance" is not
    // replaced by "report".
    val rawMaintenance = data["maintenance"]
        ?: data["maintenanceUrl"]
        ?: data["maintenance_url"]
        ?: data["report"]
    return MaintenancePageParams(
        billId = billId,
        maintenance = resolveMaintenance(rawMaintenance)
    )
}

/**
 * Normalizes whatever the report field holds into MaintenanceData. Null, JSON null and blank text
 * give the empty default. Other text is tried as a JSON object, then a JSON array, and otherwise
 * kept as plain text.
 */
private fun resolveMaintenance(rawValue: Any?): MaintenanceData {
    val normalized = when (rawValue) {
        null, JSONObject.NULL -> return MaintenanceData()
        is String -> {
            val text = rawValue.trim()
            if (text.isBlank()) {
                return MaintenanceData()
            }
            runCatching { JSONObject(text) }.recoverCatching { JSONArray(text) }.getOrElse { text }
        }
        else -> rawValue
    }
    // A string that failed JSON parsing yields null here, because asMap re-parses strings; a JSON
    // array also yields null and falls through.
    val map = normalized.asMap()
    if (map != null) {
        // Any type other than "img" or "link" becomes "img". For example
        // {"name":"pdf","value":"a.jpg"} resolves to type "img" with ["a.jpg"].
        val type = map["name"]
            .asString()
            .takeIf { it == "img" || it == "link" }
            ?: "img"
        val value = map["value"].asStringList()
        // Only the first entry decides: a blank first value empties the whole result.
        return if (value.firstOrNull().orEmpty().isNotBlank()) {
            MaintenanceData(type, value)
        } else {
            MaintenanceData()
        }
    }
    // Only a bare http or https URL survives; a top-level JSON array reaches here as an empty
    // string and gives the empty default.
    val text = normalized.asString().trim()
    return if (text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true)) {
        MaintenanceData("link", listOf(text))
    } else {
        MaintenanceData()
    }
}

/**
 * Converts the "data" part of the share reply. A bare http(s) string becomes a link-only share,
 * other strings must parse as a JSON object, and maps and JSON objects are read directly. Anything
 * else gives the empty info.
 */
private fun Any?.toMaintenanceShareInfo(): MaintenanceShareInfo {
    val source = when (this) {
        is String -> {
            val text = trim()
            when {
                text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true) -> {
                    return MaintenanceShareInfo(href = text)
                }
                else -> runCatching { JSONObject(text) }.getOrNull() ?: return MaintenanceShareInfo()
            }
        }
        else -> this
    }
    val map = source.asMap() ?: return MaintenanceShareInfo()
    // Each field falls back across alternate keys in order: imageUrl, then img, then mpImageUrl;
    // summary, then desc.
    return MaintenanceShareInfo(
        imageUrl = map["imageUrl"].asString().ifBlank { map["img"].asString() }.ifBlank { map["mpImageUrl"].asString() },
        title = map["title"].asString(),
        summary = map["summary"].asString().ifBlank { map["desc"].asString() },
        href = map["href"].asString().ifBlank {
            this.asString().takeIf { text -> text.startsWith("http://", ignoreCase = true) || text.startsWith("https://", ignoreCase = true) }.orEmpty()
        }
    )
}

/**
 * Any path containing ".pdf" anywhere, in any case (e.g. "report.PDF?v=2"), is URL-encoded into
 * the query of a hosted PDF viewer page, since the WebView is given it as a web page. Other paths
 * pass through unchanged.
 */
private fun toMaintenanceLinkPath(path: String): String {
    return if (path.contains(".pdf", ignoreCase = true)) {
        "https://www.shop-app.example/pdf/pdf.html?url=${URLEncoder.encode(path, "UTF-8")}"
    } else {
        path
    }
}

/**
 * The status code comes from "code", then from "status", then defaults to 0; for example
 * {"status":"200"} yields 200.
 */
private val Map<String, Any?>.responseCode: Int
    get() = this["code"].asInt(this["status"].asInt(0))

/**
 * Keys of a generic map are turned into strings, so a null key becomes "null", and keys that map
 * to the same string keep only the last value.
 */
private fun Any?.asMap(): Map<String, Any?>? {
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> "${key}" to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * JSON null becomes Kotlin null, so the typed readers see null; nested objects and arrays stay as
 * JSON types for asMap and asStringList to handle.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    return keys().asSequence().associateWith { key ->
        when (val item = opt(key)) {
            JSONObject.NULL -> null
            else -> item
        }
    }
}

/**
 * Each entry is stringified and trimmed; blank entries and non-scalar entries (which asString
 * turns into "") are dropped.
 */
private fun JSONArray.toStringList(): List<String> {
    val list = mutableListOf<String>()
    for (index in 0 until length()) {
        val value = opt(index).asString().trim()
        if (value.isNotBlank()) {
            list.add(value)
        }
    }
    return list
}

/**
 * A string that is not a JSON array becomes a single-item list, so "a.jpg" gives ["a.jpg"]; any
 * other type gives an empty list.
 */
private fun Any?.asStringList(): List<String> {
    return when (this) {
        is List<*> -> mapNotNull { item -> item.asString().trim().takeIf { text -> text.isNotBlank() } }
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
}

/**
 * Numbers and booleans are stringified (5 gives "5"); maps, lists and JSON containers fall back to
 * defaultValue.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this
        is Number, is Boolean -> toString()
        else -> defaultValue
    }
}

/**
 * A decimal string is truncated, so "12.9" gives 12; true gives 1, and text that does not parse
 * gives defaultValue.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        is Number -> toLong()
        is String -> toLongOrNull() ?: toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Uses the same rules as asLong, but narrows numbers with toInt(), so a value outside the Int
 * range wraps instead of clamping.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        is Number -> toInt()
        is String -> toIntOrNull() ?: toDoubleOrNull()?.toInt() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}
