/*
 * Shows one invoice's PDF inside a WebView through an external PDF viewer page, with a button that
 * opens a share menu. The route params are parsed once into a FapiaoDetailsState, which holds the
 * raw PDF link and the viewer URL built from it. If the state is invalid, the page shows a toast
 * and navigates back straight away. The WebView instance is kept in state so it can be destroyed
 * when the page leaves composition. Share choices go through an action sheet to WeChat, the system
 * share sheet or the clipboard, and going back stores returnIndex in fapiaoListSyncState.
 */
package cn.valrorio.payment.pages.payment.fapiao.details

import android.os.Build
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.systemShareService
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import cn.valrorio.payment.R
import cn.valrorio.payment.models.FapiaoItem
import cn.valrorio.payment.models.asInt
import cn.valrorio.payment.models.asMap
import cn.valrorio.payment.models.asText
import cn.valrorio.payment.services.fapiaoListSyncState
import java.net.URLEncoder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * buildViewerUrl prepends this to the URL-encoded PDF link, and passes through links that already
 * start with it so they are never wrapped twice.
 */
private const val PDF_VIEWER_PREFIX = "https://pdf-viewer.example/pdf/pdf.html?url="
/**
 * Thumbnail used by both the WeChat share and the system share.
 */
private const val SHARE_IMAGE_URL = "https://assets.example/app/PDF.png"

@Composable
fun FapiaoDetailsPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // Keyed on params, so the map is parsed again only when a different params map arrives.
    val pageData = remember(params) { params.toFapiaoDetailsState() }
    val isDark = displayService.isDarkMode.collectAsState()
    val scope = rememberCoroutineScope()
    // Holds the latest WebView reported by FapiaoWebView so the dispose block below can release
    // it.
    val currentWebView = remember { mutableStateOf<WebView?>(null) }
    val backgroundColor = colorResource(R.color.color_FFFFFF)
    val textColor = colorResource(R.color.color_000000)
    val tipColor = colorResource(R.color.color_606060)

    // When pageData is invalid, the page shows a toast and goes back, and the early return stops a
    // second toast. A valid state with a blank pdfUrl only shows a toast and stays on the page.
    LaunchedEffect(pageData) {
        if (!pageData.isValid) {
            Uni.showFailToast("页面参数错误")
            onBack()
            return@LaunchedEffect
        }
        if (pageData.pdfUrl.isBlank()) {
            Uni.showFailToast("发票链接为空")
        }
    }

    // Keyed on Unit, so onDispose runs only when the page leaves composition, not on each
    // recomposition.
    DisposableEffect(Unit) {
        onDispose {
            currentWebView.value?.destroy()
            currentWebView.value = null
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "发票",
            navBackgroundColor = backgroundColor,
            titleColor = textColor,
            backIconColor = textColor,
            onBackClick = {
                handleBack(pageData, onBack)
            },
            rightButton = {
                Text(
                    text = "下载",
                    color = textColor,
                    fontSize = displayService.getFontSize(16f).sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier
                        .padding(end = 14.dp)
                        .clickable {
                            // Tapping the label opens the share sheet; no file is saved by this
                            // code.
                            onShareClick(pageData, scope)
                        }
                )
            }
        )

        // viewerUrl is blank only when the link was blank. In that case the loading text stays,
        // because nothing in this file changes pageData while params stay the same.
        if (pageData.viewerUrl.isBlank()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(backgroundColor),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = "加载中...",
                    color = tipColor,
                    fontSize = displayService.getFontSize(16f).sp
                )
            }
        } else {
            FapiaoWebView(
                url = pageData.viewerUrl,
                isDarkMode = isDark.value,
                backgroundColor = backgroundColor,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                onWebViewReady = { currentWebView.value = it }
            )
        }
    }
}

@Composable
private fun FapiaoWebView(
    url: String,
    isDarkMode: Boolean,
    backgroundColor: Color,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // factory runs once to create and load the WebView; update runs on later recompositions, for
    // example when the dark mode value changes.
    AndroidView(
        modifier = modifier.background(backgroundColor),
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                setBackgroundColor(backgroundColor.toArgb())
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                configureForceDark(isDarkMode)
                webViewClient = WebViewClient()
                loadUrl(url)
                onWebViewReady(this)
            }
        },
        update = { webView ->
            webView.setBackgroundColor(backgroundColor.toArgb())
            webView.configureForceDark(isDarkMode)
            if (webView.url != url) {
                webView.loadUrl(url)
            }
            onWebViewReady(webView)
        }
    )
}

/**
 * forceDark is applied only on API 29 (Q) and above; on older devices the call does nothing.
 */
private fun WebView.configureForceDark(isDarkMode: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        @Suppress("DEPRECATION")
        settings.forceDark = if (isDarkMode) {
            WebSettings.FORCE_DARK_ON
        } else {
            WebSettings.FORCE_DARK_OFF
        }
    }
}

private fun handleBack(pageData: FapiaoDetailsState, onBack: () -> Unit) {
    // Only 0..2 is written; a returnIndex of -1, meaning absent or out of range, leaves
    // restoreIndex unchanged.
    if (pageData.returnIndex in 0..2) {
        fapiaoListSyncState.restoreIndex = pageData.returnIndex
    }
    onBack()
}

private fun onShareClick(pageData: FapiaoDetailsState, scope: CoroutineScope) {
    // Checked before the sheet opens, so every share path below can assume a non-blank viewerUrl.
    if (pageData.viewerUrl.isBlank()) {
        Uni.showFailToast("分享链接为空")
        return
    }

    Uni.showActionSheet(
        ShareItems
    ) { item ->
        when (item.tapIndex) {
            0 -> shareWechat(scope, pageData, 0)
            1 -> shareWechat(scope, pageData, 1)
            2 -> shareWxWork(scope, pageData)
            3 -> copyShareLink(pageData)
        }
    }
}

private fun shareWechat(scope: CoroutineScope, pageData: FapiaoDetailsState, scene: Int) {
    launchShare(scope) {
        weChatService.shareWeb(
            url = pageData.viewerUrl,
            config = MessageConfig(
                title = shareTitle(pageData),
                description = shareSummary(pageData),
                thumb = SHARE_IMAGE_URL,
                shareType = scene
            )
        )
    }
}

private fun shareWxWork(scope: CoroutineScope, pageData: FapiaoDetailsState) {
    // Shown before the share starts, because the system sheet lists every share target and the
    // user must pick the app.
    Uni.showToast("请在系统分享面板选择企业微信")
    launchShare(scope) {
        systemShareService.share(
            ShareContent(
                type = ShareType.LINK,
                title = shareTitle(pageData),
                summary = shareSummary(pageData),
                href = pageData.viewerUrl,
                imageUrl = SHARE_IMAGE_URL
            )
        )
    }
}

private fun copyShareLink(pageData: FapiaoDetailsState) {
    // Copies the viewer URL, not the raw PDF link, and runs synchronously without launchShare.
    Uni.setClipboardData(pageData.viewerUrl)
    Uni.showSuccessToast("已复制到剪贴板")
}

/**
 * Runs the share on Dispatchers.IO and treats any thrown Exception other than cancellation the same
 * as a false return, so the user only ever sees one "share failed" toast. Cancellation is rethrown
 * so the coroutine stops with its scope. The toast is shown after withContext returns,
 * back on the scope's own dispatcher.
 */
private fun launchShare(scope: CoroutineScope, block: suspend () -> Boolean) {
    scope.launch {
        val result = try {
            withContext(Dispatchers.IO) {
                block()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }

        if (!result) {
            Uni.showFailToast("分享失败")
        }
    }
}

private fun shareTitle(pageData: FapiaoDetailsState): String {
    // A name of "  " gives "电子发票", and "增值税" gives "增值税发票".
    val fapiaoName = pageData.invoice.name.trim().ifBlank { "电子" }
    return "${fapiaoName}发票"
}

private fun shareSummary(pageData: FapiaoDetailsState): String {
    // An empty amount gives "¥0", and "12.50" gives "¥12.50".
    val amount = pageData.invoice.amount.trim().ifBlank { "0" }
    return "¥$amount"
}

private fun Map<String, Any>.toFapiaoDetailsState(): FapiaoDetailsState {
    val nestedData = asMap(this["data"])
    // The invoice may be passed directly, nested under "data", or be the "data" map itself
    val fapiaoRaw = this["fapiao"] ?: nestedData?.get("fapiao") ?: nestedData
    // A top-level "returnIndex" wins over the nested one, and -1 is used when both are missing.
    // For example, {"returnIndex": 5} gives 5, which normalizeReturnIndex turns into -1.
    val rawReturnIndex = asInt(
        this["returnIndex"],
        asInt(nestedData?.get("returnIndex"), -1)
    )
    val returnIndex = normalizeReturnIndex(rawReturnIndex)

    // A map is always treated as valid, even when its fapiao field is blank. In that case pdfUrl
    // and viewerUrl are empty, so the page shows the blank-link toast and the loading text.
    asMap(fapiaoRaw)?.let { fapiaoMap ->
        val invoice = FapiaoItem(fapiaoMap)
        val rawFapiao = invoice.fapiao.trim()
        return FapiaoDetailsState(
            isValid = true,
            invoice = invoice,
            pdfUrl = rawFapiao,
            viewerUrl = buildViewerUrl(rawFapiao),
            returnIndex = returnIndex
        )
    }

    // Non-map branch: the value itself is taken as the PDF link, and a blank value gives the
    // no-argument FapiaoDetailsState.
    val rawFapiao = asText(fapiaoRaw).trim()
    if (rawFapiao.isBlank()) {
        return FapiaoDetailsState()
    }

    // Wraps the bare link in a one-key map so the rest of the page can read it through FapiaoItem,
    // just like the map case.
    val invoice = FapiaoItem(mapOf("fapiao" to rawFapiao))
    return FapiaoDetailsState(
        isValid = true,
        invoice = invoice,
        pdfUrl = rawFapiao,
        viewerUrl = buildViewerUrl(rawFapiao),
        returnIndex = returnIndex
    )
}

private fun normalizeReturnIndex(index: Int): Int {
    // Uses the same 0..2 range that handleBack checks, so -1 is the only out-of-range value that
    // reaches it.
    return if (index in 0..2) index else -1
}

private fun buildViewerUrl(rawFapiao: String): String {
    val source = rawFapiao.trim()
    if (source.isBlank()) return ""
    if (source.startsWith(PDF_VIEWER_PREFIX)) return source
    return PDF_VIEWER_PREFIX + URLEncoder.encode(source, "UTF-8")
}

/**
 * The order must match the tapIndex branches in onShareClick: friend, moments, WeCom, then copy
 * link.
 */
private val ShareItems = listOf("微信好友", "朋友圈", "企业微信", "复制链接")
