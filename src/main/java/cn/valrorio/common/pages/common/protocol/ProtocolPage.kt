/*
 * Shows a protocol or agreement document in a WebView under a navigation bar, closing the page
 * with a toast when no address can be built. Raw parameters are normalised into an index, url and
 * title. These resolve to a remembered address and a starting title. The WebView may be held back
 * for a delay, then created once and kept in a shared reference so it can be stopped and destroyed
 * on disposal. Page titles reported by the WebView replace the nav bar title only when no explicit
 * title was passed, and each finished load gets a forced light stylesheet.
 */
package cn.valrorio.common.pages.common.protocol

import android.os.Build
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
fun CommonProtocolPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit,
    loadDelayMs: Long = 0L,
) {
    // Keyed on the map, so the parameters are parsed again only when a different map instance is
    // passed.
    val pageParams = remember(params) { params.toCommonProtocolPageParams() }
    // The state is recreated when index or title change, which discards any title learned earlier
    // from the loaded page.
    val title = remember(pageParams.index, pageParams.title) {
        mutableStateOf(
            if (pageParams.title.isBlank()) {
                resolveProtocolTitle(pageParams.index)
            } else {
                pageParams.title
            }
        )
    }
    // An explicit url wins over the index. An index of 0 or below with no url gives a blank
    // address, which the first LaunchedEffect treats as an error.
    val uri = remember(pageParams.index, pageParams.url) {
        if (pageParams.url.isNotBlank()) {
            pageParams.url
        } else if (pageParams.index > 0) {
            // Index 24 maps to a named file, while any other positive index maps to a numbered
            // file, e.g. 7 gives content_7.html.
            val path = if (pageParams.index == 24) {
                "common/protocol/third-party-information-sharing-list.html"
            } else {
                "common/protocol/content_${pageParams.index}.html"
            }
            "https://www.protocol-host.example/$path?t=${System.currentTimeMillis()}"
        } else {
            ""
        }
    }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Starts true when there is no delay, so the WebView can be created in the very first
    // composition instead of waiting one effect pass.
    val canLoadWebView = remember(uri, loadDelayMs) {
        mutableStateOf(loadDelayMs <= 0L)
    }

    // Runs once per distinct uri value, so a blank address shows the toast and calls onBack a
    // single time rather than on every recomposition.
    LaunchedEffect(uri) {
        if (uri.isBlank()) {
            Uni.showFailToast("参数错误")
            onBack()
        }
    }

    LaunchedEffect(uri, loadDelayMs) {
        if (uri.isBlank()) return@LaunchedEffect
        // Resets the flag first so that a change of uri or delay hides the WebView again until the
        // new delay has passed.
        if (loadDelayMs > 0L) {
            canLoadWebView.value = false
            delay(loadDelayMs)
        }
        canLoadWebView.value = true
    }

    // Keyed on Unit, so this runs only when the page leaves composition, acting on whichever
    // WebView was reported last through onWebViewReady.
    DisposableEffect(Unit) {
        onDispose {
            webViewRef.value?.let { webView ->
                webView.stopLoading()
                webView.destroy()
            }
        }
    }

    val density = LocalDensity.current
    val view = LocalView.current
    val navigationBottomPadding = WindowInsets.navigationBars
        .asPaddingValues()
        .calculateBottomPadding()
    // Insets ignoring visibility still count a hidden navigation bar, which the Compose inset
    // above would report as zero.
    val rootInsets = ViewCompat.getRootWindowInsets(view)
    val systemNavigationBottomPadding = rootInsets
        ?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
        ?.bottom
        ?: 0
    // Takes the largest of the two insets and a 20dp floor. For example, with a 24px bar at
    // density 3 (8dp) both insets are 8dp, so the padding is 20dp.
    val effectiveBottomPadding = maxOf(
        navigationBottomPadding,
        with(density) { systemNavigationBottomPadding.toDp() },
        20.dp,
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(bottom = effectiveBottomPadding)
    ) {
        if (uri.isNotBlank() && canLoadWebView.value) {
            // Top padding of status bar plus 44dp keeps the document below the NavBar, which is
            // drawn afterwards and so sits above it.
            ProtocolWebView(
                uri = uri,
                onTitleChanged = { pageTitle ->
                    if (pageParams.title.isBlank()) {
                        title.value = pageTitle
                    }
                },
                onWebViewReady = { webView ->
                    webViewRef.value = webView
                },
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(top = 44.dp)
            )
        }

        NavBar(
            title = title.value,
            onBackClick = onBack,
        )
    }
}

@Composable
private fun ProtocolWebView(
    uri: String,
    onTitleChanged: (String) -> Unit,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setCommonProtocolBackground()
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                configureForceLight()
                // Only titles that pass asProtocolDocumentTitle reach the caller, so addresses and
                // empty titles never overwrite the nav bar.
                webChromeClient = object : WebChromeClient() {
                    override fun onReceivedTitle(view: WebView?, title: String?) {
                        title.asProtocolDocumentTitle()?.let {
                            onTitleChanged(it)
                        }
                    }
                }
                webViewClient = object : WebViewClient() {
                    // Styles are injected after every finished load, because a new document drops
                    // the previously injected style element.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        view?.applyProtocolLightTheme()
                        super.onPageFinished(view, url)
                    }
                }
                loadUrl(uri)
                onWebViewReady(this)
            }
        },
        modifier = modifier.background(Color.White),
        update = { webView ->
            webView.configureForceLight()
            webView.setCommonProtocolBackground()
            webView.applyProtocolLightTheme()
            if (webView.url != uri) {
                webView.loadUrl(uri)
            }
            onWebViewReady(webView)
        }
    )
}

private fun WebView.setCommonProtocolBackground() {
    setBackgroundColor(android.graphics.Color.WHITE)
}

/**
 * forceDark exists only from API 29, so older versions skip it.
 */
private fun WebView.configureForceLight() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        @Suppress("DEPRECATION")
        settings.forceDark = WebSettings.FORCE_DARK_OFF
    }
}

private fun WebView.applyProtocolLightTheme() {
    // The style element uses a fixed id, so repeated calls from both onPageFinished and update
    // rewrite one element instead of appending duplicates.
    evaluateJavascript(
        """
        (function() {
          var styleId = 'valrorio-protocol-light-theme';
          var style = document.getElementById(styleId);
          if (!style) {
            style = document.createElement('style');
            style.id = styleId;
            (document.head || document.documentElement).appendChild(style);
          }
          style.textContent = 'html, body {' +
            'background-color: #FFFFFF !important;' +
            'color: #1B1B1B !important;' +
            'color-scheme: light !important;' +
          '}';
          document.documentElement.style.backgroundColor = '#FFFFFF';
          document.documentElement.style.colorScheme = 'light';
          if (document.body) {
            document.body.style.backgroundColor = '#FFFFFF';
          }
        })();
        """.trimIndent(),
        null
    )
}

/**
 * Trims the title and rejects blank values, about:blank and anything beginning with an http or
 * https scheme in any letter case.
 */
private fun String?.asProtocolDocumentTitle(): String? {
    val value = this
        ?.trim()
        .orEmpty()
    if (value.isEmpty()) return null
    if (
        value == "about:blank" ||
        value.startsWith("http://", ignoreCase = true) ||
        value.startsWith("https://", ignoreCase = true)
    ) {
        return null
    }
    return value
}

private fun resolveProtocolTitle(index: Int): String {
    return when (index) {
        1 -> "用户使用协议"
        2 -> "隐私政策"
        3 -> "车商记VIP会员服务协议"
        4 -> "用户协议"
        5 -> "活动详情及规则"
        6 -> "车商记全国批发平台服务协议"
        7 -> "车商记免责条款"
        8 -> "车商记实名认证服务协议"
        9 -> "抖音车商记小程序服务协议"
        10 -> "快手车商记小程序服务协议"
        11 -> "微信车商记小程序服务协议"
        12 -> "车商记积分活动规则"
        13 -> "车商记电子合同服务协议"
        14 -> "历史车况查询服务协议"
        15 -> "车商记全国批发实名认证服务协议"
        20 -> "车商记抖音小程序服务协议"
        21 -> "车商记快手小程序服务协议"
        22 -> "车商记发票服务协议"
        23 -> "抽奖功能使用协议"
        24 -> "第三方信息共享清单"
        25 -> "个人信息收集清单"
        else -> "协议详情"
    }
}

// Parameters may arrive nested under "data" as a map, a JSONObject or a JSON string.
private fun Map<String, Any?>.toCommonProtocolPageParams(): CommonProtocolPageParams {
    // If data is present but cannot be turned into a map, for example malformed JSON text, the
    // top-level map is read instead. If data does parse, top-level keys are ignored entirely.
    val source = this["data"]?.asParamMap() ?: this
    return CommonProtocolPageParams(
        source["index"].asProtocolIndex(),
        source["url"].asProtocolString(),
        source["title"].asProtocolString(),
    )
}

/**
 * Numbers are truncated, so 3.9 gives 3, and text like " 12 " gives 12. Anything else, including
 * JSONObject.NULL, gives -1, which leads to a blank address unless a url is supplied.
 */
private fun Any?.asProtocolIndex(): Int {
    return when (this) {
        is Number -> toInt()
        is String -> trim().toIntOrNull() ?: -1
        else -> -1
    }
}

/**
 * Non-string values such as numbers or JSONObject.NULL become empty, which the page treats as
 * absent.
 */
private fun Any?.asProtocolString(): String {
    return if (this is String) trim() else ""
}

private fun Any?.asParamMap(): Map<String, Any?>? {
    // Map keys are converted with toString, so a null key becomes the text null.
    return when (this) {
        is Map<*, *> -> entries.associate { (key, value) -> key.toString() to value }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Copies only the top level in key iteration order. Nested objects stay as JSONObject values, and
 * JSON nulls stay as JSONObject.NULL.
 */
private fun JSONObject.toMap(): Map<String, Any?> {
    val result = LinkedHashMap<String, Any?>()
    keys().forEach { key ->
        result[key] = opt(key)
    }
    return result
}
