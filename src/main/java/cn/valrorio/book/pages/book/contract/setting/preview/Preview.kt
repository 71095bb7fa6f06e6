/*
 * Shows one contract template as a PDF preview in a WebView and lets the user make it the book's
 * default, send it, or delete it. Route params are unwrapped and converted by the loose as*
 * helpers into a template and a default id, which are held in state keyed on params. The bottom
 * button opens a confirm modal, then may run an authorization check, then posts the change. On
 * success it updates the held state and replaces the route. Every request shows a loading overlay,
 * turns any thrown error into a network toast, and reads the reply through responseCode and
 * responseMessage. The "..." menu appears only for templates with a positive designId and leads to
 * the send route or to a confirmed delete.
 */
package cn.valrorio.book.pages.book.contract.setting.preview

import android.os.Build
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getSystemService
import cn.valrorio.common.services.getBookService
import cn.valrorio.common.services.getUserService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.getHttpManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Endpoint paths given to getHttpManager().post; the three request functions below each use one of
 * them.
 */
private const val API_AUTH_URL = "contract/get/authUrl"
private const val API_DELETE_TEMPLATE = "contract/template/del/contract"
private const val API_SET_DEFAULT = "contract/set/defaultContract"
/**
 * Prefix placed in front of the URL-encoded contract URL by buildContractPreviewUrl; the viewer
 * page receives the real file location in its url query parameter.
 */
private const val PDF_VIEWER_PREFIX = "https://www.pdf-viewer.example/pdf/pdf.html?url="
private const val ROUTE_CONTRACT = "pages/book/contract/contract/contract"
/**
 * Route targets passed to the navigate and replace callbacks, always together with a parameter
 * map.
 */
private const val ROUTE_PERMISSION = "pages/book/contract/setting/permission/permission"
private const val ROUTE_SEND = "pages/book/contract/setting/send/send"
private const val ROUTE_WEBPAGE = "pages/common/webpage/webpage"

/**
 * Forwards every argument unchanged to the page composable. As there, onReplace defaults to
 * onNavigate when the caller gives none.
 */
@Composable
fun BookContractSettingPreviewPreviewPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }, onReplace: (String, Map<String, Any?>) -> Unit = onNavigate) {
    CashbookContractSettingPreviewPreviewPage(params, onBack, onNavigate, onReplace)
}

/**
 * Builds the page. The template and default id live in routeStateHolder, which the
 * default-contract request writes back to, so the button turns grey without a reload. Click
 * handlers and coroutines read the callbacks through State wrappers.
 */
@Composable
fun CashbookContractSettingPreviewPreviewPage(params: Map<String, Any?> = emptyMap(), onBack: () -> Unit = {}, onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }, onReplace: (String, Map<String, Any?>) -> Unit = onNavigate) {
    val coroutineScope = rememberCoroutineScope()
    // rememberUpdatedState lets a coroutine started before a recomposition still call the newest
    // onBack, onNavigate and onReplace rather than the ones captured at launch.
    val updatedOnBack = rememberUpdatedState(onBack)
    val updatedOnNavigate = rememberUpdatedState(onNavigate)
    val updatedOnReplace = rememberUpdatedState(onReplace)
    val density = LocalDensity.current
    val pageBackground = colorResource(id = R.color.color_F0F0F0)
    val contentBackground = colorResource(id = R.color.color_FFFFFF)
    // The inset comes in pixels and is converted to dp with the current density, so the
    // comparisons below are in dp.
    val navigationBarBottom = with(density) { WindowInsets.navigationBars.getBottom(density).toDp() }
    // Without a navigation bar inset the bottom bar falls back to fixed spacing.
    val bottomBarHeight = 54.dp + (if (navigationBarBottom > 0.dp) navigationBarBottom else 20.dp)
    // With no inset the bar is 74 dp high with 10 dp bottom padding. With a 24 dp inset it is 78
    // dp high with 24 dp padding.
    val bottomBarPadding = if (navigationBarBottom > 0.dp) navigationBarBottom else 10.dp
    // The holder itself, not just its value, is handed to setDefaultContract so that a successful
    // request can write the new default id into it.
    val routeStateHolder = remember(params) { mutableStateOf(toRouteState(params)) }
    var routeState by routeStateHolder
    var progressVisible by remember { mutableStateOf(false) }
    var webViewRef by remember { mutableStateOf<WebView?>(null) }

    val contract = routeState.contract
    // A blank or whitespace-only name falls back to the fixed title string.
    val title = contract.name.trim().ifBlank { "合同预览" }
    // Keyed on the raw URL, so the timestamp is computed once per distinct URL. Recompositions
    // then pass an identical string, and the WebView update step does not reload.
    val contractUrl = remember(contract.contractUrl) {
        buildContractPreviewUrl(contract.contractUrl)
    }
    // A default id of 0 or less never counts as a match. So a template with id 0 is not shown as
    // default even when the default id is also 0.
    val isDefaultContract = routeState.defaultContractId > 0L && routeState.defaultContractId == contract.id

    // Keyed on params like the holder, so a new params map replaces any local change, such as a
    // defaultContractId written after a successful request.
    LaunchedEffect(params) {
        routeState = toRouteState(params)
    }
    // Runs only when the page leaves composition; it destroys whichever WebView was last reported
    // through onWebReady.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef?.destroy()
            webViewRef = null
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(pageBackground)) {
        NavBar(
            title = title,
            onBackClick = updatedOnBack.value,
            rightButton = if (contract.designId > 0L) {
                {
                    Text(
                        text = "...",
                        modifier = Modifier
                            .offset(y = (-5).dp)
                            .padding(end = 14.dp)
                            .clickable { onMore(contract, updatedOnNavigate, coroutineScope, updatedOnBack) },
                        color = colorResource(id = R.color.color_333333),
                        fontSize = getDisplayService().getFontSize(26f).sp,
                        maxLines = 1
                    )
                }
            } else {
                null
            }
        )

        // weight(1f) gives this box all height left under NavBar. The bottom bar is drawn over it,
        // so the content box below is padded by the bar height to keep the preview visible.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            Box(
                modifier = Modifier.fillMaxSize().padding(bottom = bottomBarHeight).background(contentBackground)
            ) {
                // A blank contractUrl means buildContractPreviewUrl returned an empty string, and
                // the placeholder text is shown instead of a WebView.
                if (contractUrl.isNotBlank()) {
                    ContractPreviewWebView(
                        url = contractUrl,
                        pageBackground = contentBackground,
                        onProgressVisibleChange = { progressVisible = it },
                        onWebReady = { webViewRef = it },
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = "暂无可预览内容",
                            fontSize = getDisplayService().getFontSize(14f).sp,
                            color = colorResource(id = R.color.color_A9A9A9)
                        )
                    }
                }

                // A 2 dp strip shown between the WebView's page-start and page-finish callbacks.
                if (progressVisible) {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(2.dp).background(Color(0xFFFF3333))
                    )
                }
            }

            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(bottomBarHeight)
                    .background(colorResource(id = R.color.color_FFFFFF))
                    .padding(start = 15.dp, top = 6.dp, end = 15.dp, bottom = bottomBarPadding),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .background(
                            if (isDefaultContract) colorResource(id = R.color.color_A9A9A9) else colorResource(id = R.color.color_C40000),
                            RoundedCornerShape(21.dp)
                        )
                        .clickable {
                            // An already-default template only gets a toast; no request is made.
                            if (isDefaultContract) {
                                Uni.showSuccessToast("已设置为默认合同")
                            } else {
                                showConfirmAlert("确定设为默认合同吗？") {
                                    // Launched in the page's scope, so the request chain is
                                    // cancelled if the page leaves composition while it runs.
                                    coroutineScope.launch {
                                        checkAuthAndNavigate(
                                            contract = contract,
                                            navigate = updatedOnNavigate,
                                            routeState = routeStateHolder,
                                            replace = updatedOnReplace
                                        )
                                    }
                                }
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (isDefaultContract) "已设置为默认合同" else "设置为默认合同",
                        color = colorResource(id = R.color.color_save_text),
                        fontSize = getDisplayService().getFontSize(15f).sp,
                        textAlign = TextAlign.Center,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
    }
}

/**
 * Wraps a WebView for Compose. The factory configures and loads it once, and the update step
 * reloads only when the view's current URL differs from the requested one. Both steps report the
 * instance through onWebReady, so the parent can destroy it on dispose.
 */
@Composable
private fun ContractPreviewWebView(
    url: String, pageBackground: Color, onProgressVisibleChange: (Boolean) -> Unit, onWebReady: (WebView) -> Unit, modifier: Modifier = Modifier
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                // Mixed content is always allowed, so a page loaded over https can still fetch
                // http resources.
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                setBackgroundColor(pageBackground.toArgb())
                configureForceDarkOff(this)
                // Progress is tied only to page start and finish; no error callback is overridden,
                // so a failed load still ends with onPageFinished where the WebView calls it.
                webViewClient = object : WebViewClient() {
                    override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                        onProgressVisibleChange(true)
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        onProgressVisibleChange(false)
                    }
                }
                loadUrl(url)
                onWebReady(this)
            }
        },
        update = { webView ->
            webView.setBackgroundColor(pageBackground.toArgb())
            configureForceDarkOff(webView)
            if (webView.url != url) {
                webView.loadUrl(url)
            }
            onWebReady(webView)
        },
        modifier = modifier.background(pageBackground)
    )
}

/**
 * forceDark exists from Android Q on, so older versions skip the call. It is deprecated in newer
 * SDKs, hence the suppression.
 */
private fun configureForceDarkOff(webView: WebView) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        @Suppress("DEPRECATION")
        webView.settings.forceDark = WebSettings.FORCE_DARK_OFF
    }
}

/**
 * Shows a two-button modal by default. onConfirm runs only when the user taps confirm; cancel or
 * dismiss does nothing.
 */
private fun showConfirmAlert(
    message: String,
    confirmText: String = "确定",
    showCancel: Boolean = true,
    onConfirm: () -> Unit
) {
    Uni.showModal(
        title = "提示",
        content = message,
        showCancel = showCancel,
        cancelText = "取消",
        confirmText = confirmText,
        success = { result ->
            if (result.confirm) {
                onConfirm()
            }
        }
    )
}

/**
 * Sends the template as a route map, which keeps all original keys when raw is present, plus the
 * current book id.
 */
private fun onSend(contract: SettingPreviewContractTemplate, navigate: State<(String, Map<String, Any?>) -> Unit>) {
    navigate.value(
        ROUTE_SEND,
        mapOf(
            "contract" to contract.toRouteMap(),
            "bookId" to getBookService().getBookId()
        )
    )
}

/**
 * Index 0 of the action sheet sends the template and index 1 asks for confirmation, then deletes.
 * Any other tap index, such as cancel, is ignored.
 */
private fun onMore(
    contract: SettingPreviewContractTemplate,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
    coroutineScope: CoroutineScope,
    back: State<() -> Unit>
) {
    Uni.showActionSheet(
        itemList = listOf("发送模板", "删除模板"),
        cancelText = "取消",
        success = { result ->
            when (result.tapIndex) {
                0 -> onSend(contract, navigate)
                // On delete success the page navigates back through the back callback, after the
                // pause inside deleteTemplate.
                1 -> showConfirmAlert("确定删除此合同吗？") {
                    coroutineScope.launch { deleteTemplate(contract, back) }
                }
            }
        }
    )
}

/**
 * Returns true only when the reply code is 200 and data is blank. Every other path shows feedback
 * or navigates and returns false, which stops checkAuthAndNavigate. User id and book id must both
 * be positive before any request.
 */
private suspend fun checkEnterpriseAuth(navigate: State<(String, Map<String, Any?>) -> Unit>): Boolean {
    val userId = getUserService().getUser().userId
    val bookId = getBookService().getBookId()
    if (bookId <= 0L || userId <= 0L) {
        Uni.showFailToast("参数异常")
        return false
    }

    Uni.showLoading("加载中...")
    // runCatching turns any exception from the post into null, which is then reported as a network
    // error. hideLoading runs on both outcomes.
    val response = runCatching {
        getHttpManager().post<Map<String, Any?>>(
            API_AUTH_URL,
            mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "account" to getUserService().getUser().phone.trim(),
                "checkVaild" to false,
                "platform" to "android"
            )
        )
    }.getOrNull()
    Uni.hideLoading()

    if (response == null) {
        Uni.showFailToast("网络异常，请稍后再试")
        return false
    }

    return when (responseCode(response)) {
        200 -> {
            // A returned authorization URL means the user still has to authorize first.
            val authorizeUrl = asString(response["data"]).trim()
            if (authorizeUrl.isNotBlank()) {
                navigate.value(ROUTE_WEBPAGE, mapOf("title" to "授权", "url" to authorizeUrl))
                false
            } else {
                true
            }
        }

        // A 500 code means verification is missing. Confirming the dialog opens the contract settings,
        // where the auth is.
        500 -> {
            showConfirmAlert(responseMessage(response, "请先完成认证"), "去认证") {
                navigate.value("pages/book/contract/setting/setting/setting", emptyMap())
            }
            false
        }

        else -> {
            Uni.showFailToast(responseMessage(response, "操作失败"))
            false
        }
    }
}

/**
 * Needs a positive book id and template id. On a 200 reply it writes the new default id into
 * routeState before replacing the route, so the grey button state is set before the page changes.
 */
private suspend fun setDefaultContract(
    contract: SettingPreviewContractTemplate,
    routeState: MutableState<SettingPreviewRouteState>,
    replace: State<(String, Map<String, Any?>) -> Unit>
) {
    val bookId = getBookService().getBookId()
    if (bookId <= 0L || contract.id <= 0L) {
        Uni.showFailToast("参数异常")
        return
    }

    Uni.showLoading("加载中...")
    val response = runCatching {
        getHttpManager().post<Map<String, Any?>>(
            API_SET_DEFAULT,
            mapOf(
                "bookId" to bookId,
                "type" to contract.type,
                "version" to contract.version,
                "id" to contract.id
            )
        )
    }.getOrNull()
    Uni.hideLoading()

    if (response == null) {
        Uni.showFailToast("网络异常，请稍后再试")
        return
    }

    if (responseCode(response) != 200) {
        Uni.showFailToast(responseMessage(response, "设置失败"))
        return
    }

    // copy keeps the held template and changes only defaultContractId, which makes
    // isDefaultContract true on the next recomposition.
    routeState.value = routeState.value.copy(defaultContractId = contract.id)
    Uni.showSuccessToast("已设为默认")
    getSystemService().reportBehaviorLog("设置", "设置\"${contract.name}\"为默认合同")
    // Replace rather than navigate, with type and version taken from the template that was just
    // set.
    replace.value(ROUTE_PERMISSION, mapOf("type" to contract.type, "version" to contract.version))
}

/**
 * Only a template whose trimmed version equals the one literal checked here goes through
 * checkEnterpriseAuth first. Every other version goes straight to setDefaultContract.
 */
private suspend fun checkAuthAndNavigate(
    contract: SettingPreviewContractTemplate,
    navigate: State<(String, Map<String, Any?>) -> Unit>,
    routeState: MutableState<SettingPreviewRouteState>,
    replace: State<(String, Map<String, Any?>) -> Unit>
) {
    val version = contract.version.trim()
    if (version == "企业版" && !checkEnterpriseAuth(navigate)) {
        return
    }
    setDefaultContract(contract, routeState, replace)
}

/**
 * Needs a positive user id, book id and template id. After a 200 reply it shows the success toast,
 * waits 1000 ms so the toast stays on screen, and then calls onSuccess.
 */
internal suspend fun deleteTemplate(template: SettingPreviewContractTemplate, onSuccess: State<() -> Unit>) {
    val userId = getUserService().getUser().userId
    val bookId = getBookService().getBookId()
    if (bookId <= 0L || userId <= 0L || template.id <= 0L) {
        Uni.showFailToast("参数异常")
        return
    }

    Uni.showLoading("删除中...")
    val response = runCatching {
        getHttpManager().post<Map<String, Any?>>(
            API_DELETE_TEMPLATE,
            mapOf(
                "userId" to userId,
                "bookId" to bookId,
                "id" to template.id
            )
        )
    }.getOrNull()
    Uni.hideLoading()

    if (response == null) {
        Uni.showFailToast("网络异常，请稍后再试")
        return
    }

    if (responseCode(response) != 200) {
        Uni.showFailToast(responseMessage(response, "删除失败"))
        return
    }

    Uni.showSuccessToast("删除成功")
    delay(1000)
    onSuccess.value()
}

/**
 * The default id is read from the "version" key of the unwrapped params and the template from its
 * "contract" key. Missing or unparsable values become 0 and an empty template.
 */
private fun toRouteState(params: Map<String, Any?>): SettingPreviewRouteState {
    val data = unwrapRouteParams(params)
    return SettingPreviewRouteState(
        asLong(data["version"]),
        asTemplate(data["contract"])
    )
}

// Route params may arrive nested under "data" or "params".
private fun unwrapRouteParams(params: Map<String, Any?>): Map<String, Any?> {
    // "data" wins over "params". An empty or unparsable entry falls through, so {"data":{},
    // "params":{"contract":…}} yields the params map.
    val data = asMap(params["data"])
    if (data != null && data.isNotEmpty()) return data
    val nested = asMap(params["params"])
    if (nested != null && nested.isNotEmpty()) return nested
    return params
}

/**
 * An absent or empty map gives a default-constructed template. contractUrl falls back to the "url"
 * key, and isDefault is true if either "default" or "isDefault" reads as true.
 */
private fun asTemplate(value: Any?): SettingPreviewContractTemplate {
    val map = asMap(value) ?: emptyMap()
    if (map.isEmpty()) return SettingPreviewContractTemplate()
    val url = asString(map["contractUrl"]).ifBlank { asString(map["url"]) }
    return SettingPreviewContractTemplate(
        id = asLong(map["id"]),
        designId = asLong(map["designId"]),
        type = asString(map["type"]),
        name = asString(map["name"]),
        version = asString(map["version"]),
        contractUrl = url,
        isDefault = asBoolean(map["default"], false) || asBoolean(map["isDefault"], false),
        raw = deepCopyMap(map)
    )
}

/**
 * A non-empty raw is copied out as is; otherwise a map is rebuilt from the fields, using the key
 * "default" for isDefault.
 */
private fun SettingPreviewContractTemplate.toRouteMap(): Map<String, Any?> {
    if (raw.isNotEmpty()) return deepCopyMap(raw)
    return mapOf(
        "id" to id,
        "designId" to designId,
        "type" to type,
        "name" to name,
        "version" to version,
        "contractUrl" to contractUrl,
        "default" to isDefault
    )
}

/**
 * Appends a timestamp parameter, using & when the URL already has a query. "a.pdf" becomes
 * "a.pdf?t=<millis>" and "a.pdf?x=1" becomes "a.pdf?x=1&t=<millis>". The whole string is then
 * URL-encoded, so ?, = and & become %3F, %3D and %26 inside the viewer's url parameter.
 */
private fun buildContractPreviewUrl(rawUrl: String): String {
    val url = rawUrl.trim()
    if (url.isBlank()) return ""
    val concatSymbol = if (url.contains("?")) "&" else "?"
    val timestampedUrl = url + concatSymbol + "t=" + System.currentTimeMillis()
    return PDF_VIEWER_PREFIX + URLEncoder.encode(timestampedUrl, "UTF-8")
}

/**
 * Prefers "code", then "status", then 0. {"status":"200"} gives 200, because asLong parses numeric
 * strings.
 */
private fun responseCode(response: Map<String, Any?>): Int {
    return asInt(response["code"], asInt(response["status"], 0))
}

/**
 * Prefers "msg", then "message", then the caller's default; a blank value counts as missing.
 */
private fun responseMessage(response: Map<String, Any?>, defaultValue: String): String {
    val message = asString(response["msg"]).ifBlank { asString(response["message"]) }
    return message.ifBlank { defaultValue }
}

/**
 * Only strings, numbers and booleans convert: 12 gives "12", true gives "true", 1.5 gives "1.5".
 * Maps, lists and JSON null give the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Strings are parsed as doubles and truncated, so " 12.9 " gives 12 and "abc" gives the default.
 * true gives 1 and false gives 0.
 */
private fun asLong(value: Any?, defaultValue: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toDoubleOrNull()?.toLong() ?: defaultValue
        is Boolean -> if (value) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Converts through asLong and then narrows with toInt, so "200" and 200.0 both give 200.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return asLong(value, defaultValue.toLong()).toInt()
}

/**
 * Numbers count as true when nonzero. Strings are trimmed and lowercased first, so "Yes" is true
 * and "OFF" is false; any other string, such as "2", gives the default.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toLong() != 0L
        is String -> when (value.trim().lowercase()) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> defaultValue
        }
        else -> defaultValue
    }
}

/**
 * Always returns a new map or null. Non-string keys are dropped and nested values are normalized;
 * a JSON string is parsed, and text that is not a JSON object gives null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        null, JSONObject.NULL -> null
        is Map<*, *> -> {
            val result = linkedMapOf<String, Any?>()
            value.forEach { (key, item) ->
                if (key is String) result[key] = normalizeValue(item)
            }
            result
        }
        is JSONObject -> value.toMap()
        is String -> {
            val text = value.trim()
            if (text.isBlank()) null else runCatching { JSONObject(text).toMap() }.getOrNull()
        }
        else -> null
    }
}

/**
 * Nested maps, lists and JSON containers are rebuilt by normalizeValue; strings, numbers and
 * booleans are shared with the source.
 */
private fun deepCopyMap(source: Map<String, Any?>): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    source.forEach { (key, value) -> result[key] = normalizeValue(value) }
    return result
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val result = linkedMapOf<String, Any?>()
    // opt returns JSONObject.NULL for an explicit JSON null, and normalizeValue turns that into
    // Kotlin null.
    keys().forEach { key -> result[key] = normalizeValue(opt(key)) }
    return result
}

/**
 * Converts each element by index with normalizeValue, so nested objects and arrays become maps and
 * lists.
 */
private fun JSONArray.toMapList(): List<Any?> {
    val result = mutableListOf<Any?>()
    for (index in 0 until length()) {
        result.add(normalizeValue(opt(index)))
    }
    return result
}

/**
 * Recursively converts JSON containers and copies Kotlin maps and lists, keeping key order through
 * linkedMapOf. Any other value is returned unchanged.
 */
private fun normalizeValue(value: Any?): Any? {
    return when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.toMap()
        is JSONArray -> value.toMapList()
        is Map<*, *> -> {
            val result = linkedMapOf<String, Any?>()
            value.forEach { (key, item) ->
                if (key is String) result[key] = normalizeValue(item)
            }
            result
        }
        is List<*> -> value.map { normalizeValue(it) }
        else -> value
    }
}
