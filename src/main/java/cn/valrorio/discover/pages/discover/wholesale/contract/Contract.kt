/*
 * Shows a wholesale vehicle-trade contract as a PDF preview in a WebView and, unless opened
 * read-only, lets the user confirm and sign it. Route params are parsed once into data, and the
 * contract map is held in state so that a successful signature can replace it. The confirm button
 * first checks the deposit through wholesaleService.checkAmount, then navigates to a signature
 * page that posts back on the "wholesale.contract.signature" event. The listener registered in the
 * DisposableEffect writes the signature into the party's map with withSignature, submits it, fires
 * a sticky "wholesale.signature" event with the result and goes back.
 */
package cn.valrorio.discover.pages.discover.wholesale.contract

import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.discover.R
import cn.valrorio.discover.pages.discover.citywide.common.cwBool
import cn.valrorio.discover.pages.discover.citywide.common.cwLong
import cn.valrorio.discover.pages.discover.citywide.common.cwMap
import cn.valrorio.discover.pages.discover.citywide.common.cwText
import cn.valrorio.discover.pages.discover.citywide.common.citywideRouteData
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeRed
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradeBottomActions
import cn.valrorio.discover.pages.discover.citywide.common.CitywideTradePage
import cn.valrorio.discover.services.asMap
import cn.valrorio.discover.services.wholesaleService
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun DiscoverWholesaleContractPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Keyed on params, so the route data is rebuilt only when the caller passes a new map.
    val data = remember(params) { citywideRouteData(params) }
    // A blank or missing type falls back to "乙方"; withSignature treats only the exact value "甲方"
    // as the other party.
    val type = data.cwText("type").ifBlank { "乙方" }
    val onlyLook = data.cwBool("onlyLook")
    val download = data.cwBool("download")
    val car = remember(data) { data.cwMap("car") }
    // State seeded from the route's contract map; a successful submission overwrites it, which
    // recomputes fileUrl and the preview.
    val contract = remember(data) { mutableStateOf<Map<String, Any?>>(data.cwMap("contract")) }
    // Reset to true whenever the contract map changes, so the spinner shows again until the new
    // page reports it has finished.
    val loading = remember(contract.value) { mutableStateOf(true) }
    val scope = rememberCoroutineScope()

    // 签字页通过该事件回传签名，收到后提交合同签字
    DisposableEffect(Unit) {
        // The handler runs outside composition and reads contract.value when the event arrives,
        // not the value that existed when the effect started.
        val sub = EventUtil.on("wholesale.contract.signature") { eventData ->
            // 优先取 signature 字段，为空时回退到 value
            val m = eventData.asMap()
            // For example, {"signature": ""} together with {"value": "abc"} yields "abc"; if both
            // are blank, nothing is submitted.
            val sig = (m?.get("signature")?.toString().orEmpty())
                .ifBlank { (eventData.asMap()?.get("value")?.toString().orEmpty()) }
            if (sig.isNotBlank()) {
                val updated = withSignature(contract.value, type, sig)
                // The composition's scope cancels the submission if the page leaves composition
                // mid-request.
                scope.launch {
                    Uni.showLoading("签字中...")
                    val result = withContext(Dispatchers.IO) {
                        wholesaleService.submitContractSignature(type, updated)
                    }
                    Uni.hideLoading()
                    if (result.success) {
                        // An empty response body keeps the locally built map, so the sticky event
                        // still carries the signed content.
                        contract.value = result.data.ifEmpty { updated }
                        // Sticky, so a listener registered after this page closes still receives
                        // the signed contract.
                        EventUtil.fireSticky("wholesale.signature", contract.value)
                        Uni.showSuccessToast("合同签字成功")
                        onBack()
                    } else {
                        Uni.showFailToast(result.message)
                    }
                }
            }
        }
        // Unsubscribes with the handle returned by on, and clears any loading dialog left open if
        // the page is disposed during submission.
        onDispose {
            EventUtil.off("wholesale.contract.signature", sub)
            Uni.hideLoading()
        }
    }

    // Empty when the contract has no URL yet, which selects the placeholder branch below.
    val fileUrl = contract.value.cwText("contractUrl")
    val title = if (onlyLook) "车辆交易合同" else "确认合同"
    // Both values are URL-encoded as query parameters of the preview page; a blank file URL yields
    // an empty string instead of a viewer link.
    val pdfUrl = remember(fileUrl, title) {
        if (fileUrl.isBlank()) ""
        else "https://pdf.viewer.example/pdf/pdf.html?url=${URLEncoder.encode(fileUrl, "UTF-8")}&title=${URLEncoder.encode(title, "UTF-8")}"
    }

    CitywideTradePage(
        title = title,
        onBack = onBack,
        rightText = if (download && fileUrl.isNotBlank()) "复制链接" else "",
        onRightClick = if (download && fileUrl.isNotBlank()) {
            {
                Uni.setClipboardData(fileUrl)
                Uni.showSuccessToast("合同链接已复制")
            }
        } else null,
    ) {
        Column(Modifier.fillMaxSize()) {
            // weight(1f) gives the preview all the height left over after the bottom actions.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxSize(),
            ) {
                if (pdfUrl.isNotBlank()) {
                    WholesaleContractWebView(
                        url = pdfUrl,
                        modifier = Modifier.fillMaxSize(),
                        onLoaded = { loading.value = false },
                    )
                    if (loading.value) {
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = CitywideTradeRed,
                            strokeWidth = 2.dp,
                        )
                    }
                } else {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(colorResource(R.color.color_FFFFFF)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("合同文件暂未生成", color = colorResource(R.color.color_969696))
                    }
                }
            }

            // Read-only views get no action bar.
            if (!onlyLook) {
                CitywideTradeBottomActions(
                    primaryText = "确认并签字",
                    onPrimary = {
                        val orderId = contract.value.cwLong("orderId", contract.value.cwLong("id"))
                        scope.launch {
                            Uni.showLoading("请稍候...")
                            val enough = withContext(Dispatchers.IO) {
                                // A false result stops before navigation, so no signature is
                                // collected while the deposit is insufficient.
                                wholesaleService.checkAmount(userService.runtimeUserId, orderId)
                            }
                            Uni.hideLoading()
                            if (!enough) {
                                Uni.showModal(
                                    content = "可用保证金不足，请充值后再操作。",
                                    showCancel = false,
                                    confirmText = "知道了",
                                )
                                return@launch
                            }
                            // The event name passed here must match the one the DisposableEffect
                            // listens on, or the signature never returns to this page.
                            onNavigate(
                                "pages/discover/wholesale/signature/signature",
                                mapOf("event" to "wholesale.contract.signature"),
                            )
                        }
                    },
                )
            }
        }
    }
}

/**
 * 用 Android 系统 WebView 显示合同 PDF 预览页，页面加载完成后回调 [onLoaded]。
 */
@Composable
private fun WholesaleContractWebView(
    url: String,
    onLoaded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Resolved during composition, because the factory lambda is not composable and cannot call
    // colorResource.
    val bgColor = colorResource(R.color.color_FFFFFF)
    AndroidView(
        modifier = modifier.background(Color.White),
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
                // JavaScript and DOM storage are enabled for the preview page, while mixed content
                // is blocked.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
                setBackgroundColor(bgColor.toArgb())
                webViewClient = object : WebViewClient() {
                    // Fires for every finished page load, including reloads triggered by update,
                    // and only clears the spinner flag.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        onLoaded()
                    }
                }
                // factory runs once per view; later URL changes are loaded by update, which skips
                // the reload when the WebView already shows that URL.
                loadUrl(url)
            }
        },
        update = { webView ->
            if (webView.url != url) webView.loadUrl(url)
        },
    )
}

/**
 * Returns a copy of the contract with the signing party's sub-map updated; the source map and its
 * party map are not modified.
 */
private fun withSignature(
    source: Map<String, Any?>,
    type: String,
    signature: String,
): MutableMap<String, Any?> {
    val content = source.toMutableMap()
    // For example, type "甲方" writes under "jiafang"; any other type, including the default, writes
    // under "yifang".
    val key = if (type == "甲方") "jiafang" else "yifang"
    // A missing party entry starts as an empty map, in which case only signature and date are
    // present.
    val item = source.cwMap(key).toMutableMap()
    item["signature"] = signature
    // Local time at signing, in year/month/day hour:minute:second form.
    item["date"] = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.CHINA).format(Date())
    content[key] = item
    // Adds the current user's id at the top level for the submission.
    content["userId"] = userService.runtimeUserId
    return content
}

@Composable
fun ContractPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Passes the same arguments through, so both entry points behave identically.
    DiscoverWholesaleContractPage(params, onBack, onNavigate)
}
