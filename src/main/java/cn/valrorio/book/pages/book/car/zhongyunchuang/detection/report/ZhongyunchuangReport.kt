/*
 * Shows a vehicle inspection report PDF inside an embedded web viewer, with delete and share
 * actions in the nav bar and a bind/unbind button at the bottom. The report state is built once
 * per params map by toZhongyunchuangReportState, which reads each field from info, then report,
 * through lenient converters. The raw PDF address is encoded into a viewer URL, and a blank
 * address shows placeholder text instead. The private web view composable hands its WebView back
 * through onReady, which keeps it in state so the dispose effect can destroy it. Delete and bind
 * both pass canModify and a confirm modal, and they share one loading flag.
 */
package cn.valrorio.book.pages.book.car.zhongyunchuang.detection.report

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.book.R
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.services.getSystemShareService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

private const val API_BIND_REPORT = "bill/bind/detectionReport"
private const val API_DELETE_REPORT = "bill/delete/detectionReport"
private const val PDF_VIEWER = "https://www.app-host.example/pdf/pdf.html?url="

@Composable
fun ZhongyunchuangPdfReportPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    // rememberUpdatedState lets click lambdas and coroutines that outlive a recomposition call the
    // newest onBack instead of the one captured at first composition.
    val currentBack by rememberUpdatedState(onBack)
    val scope = rememberCoroutineScope()

    // Keyed on params, so a new params map rebuilds the state from scratch and the same map keeps
    // it across recompositions.
    val reportState = remember(params) {
        mutableStateOf(params.toZhongyunchuangReportState())
    }
    // Busy flag shared by delete and bind: while it is true, both clickables are disabled and both
    // handlers return early.
    val loading = remember { mutableStateOf(false) }
    // Stays null until the web view factory runs, and remains null when pdfUrl is blank because no
    // view is created.
    val webView = remember { mutableStateOf<WebView?>(null) }

    // Recomputed only when the raw pdf string changes. A blank address yields "", which selects
    // the placeholder branch. Otherwise the address is percent-encoded as UTF-8 so it survives as
    // one query value, e.g. "a b/c.pdf" becomes "a+b%2Fc.pdf".
    val pdfUrl = remember(reportState.value.pdf) {
        val rawUrl = reportState.value.pdf
        if (rawUrl.isBlank()) {
            return@remember ""
        }
        PDF_VIEWER + URLEncoder.encode(rawUrl, StandardCharsets.UTF_8.toString())
    }

    // Both report and modify rights are required; otherwise a toast explains the missing permission
    fun canModify(action: String): Boolean {
        // Both flags default to true when params lack them, so a missing key allows the action and
        // only an explicit false-like value blocks it.
        if (reportState.value.overviewAuth && reportState.value.modifyAuthority) return true
        Uni.showToast(title = "您暂无权限$action")
        return false
    }

    // Keyed on Unit, so it is set up once per page entry; on leaving composition, the last WebView
    // reported through onReady is destroyed.
    DisposableEffect(Unit) {
        onDispose {
            webView.value?.let {
                it.destroy()
            }
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        NavBar(
            title = "车况检测报告",
            onBackClick = currentBack,
            rightButton = {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "删除",
                        modifier = Modifier.clickable(enabled = !loading.value) {
                            // loading is checked again here as well as through enabled; when
                            // rights are missing, canModify shows its toast and returns false, so
                            // no modal opens.
                            if (loading.value || !canModify("删除车况报告")) return@clickable
                            // The success callback proceeds only when res.confirm is true; it then
                            // sets loading before launching the coroutine.
                            Uni.showModal(
                                content = "确定删除此检测报告吗？\n(注：如果之前已分享给客户，客户仍可打开报告)",
                                confirmText = "确定删除",
                                success = { res ->
                                    if (!res.confirm) return@showModal
                                    loading.value = true
                                    scope.launch {
                                        loading.value = false
                                        currentBack()
                                    }
                                }
                            )
                        },
                        color = colorResource(R.color.color_333333),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = "分享",
                        modifier = Modifier.padding(start = 14.dp, end = 8.dp).clickable {
                            // Sharing uses the raw report address, not the encoded viewer URL, and
                            // skips the permission check; a blank address stops here with a toast.
                            if (reportState.value.pdf.isBlank()) {
                                Uni.showToast(title = "报告链接为空")
                                return@clickable
                            }
                            scope.launch {
                                // share runs in the remembered coroutine scope, and a false result
                                // shows a failure toast.
                                val ok = getSystemShareService().share(ShareContent(
                                    type = ShareType.LINK,
                                    title = "车况检测报告(PDF文件)",
                                    summary = "众云创车辆检测报告",
                                    href = reportState.value.pdf,
                                    imageUrl = "https://download.app-host.example/app/PDF.png"
                                ))
                                if (!ok) Uni.showFailToast(title = "分享失败")
                            }
                        },
                        color = colorResource(R.color.color_333333),
                        fontSize = getDisplayService().getFontSize(16f).sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        )
        // Both branches use weight(1f), so either the placeholder or the web view fills the space
        // between the nav bar and the bottom button.
        if (pdfUrl.isBlank()) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "报告文件不可用", color = colorResource(R.color.color_A9A9A9))
            }
        } else {
            // onReady stores the view in webView so the dispose effect can destroy it.
            ZhongyunchuangReportWebView(
                url = pdfUrl,
                onReady = { webView.value = it },
                modifier = Modifier.weight(1f).fillMaxWidth()
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .navigationBarsPadding()
                .padding(horizontal = 15.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The label follows isBound() on the current state; the click handler calls the same
            // method, so the modal wording matches the label shown.
            Text(
                text = if (reportState.value.isBound()) "取消绑定" else "绑定此报告",
                modifier = Modifier
                    .fillMaxWidth()
                    .height(42.dp)
                    .background(
                        colorResource(R.color.color_C40000),
                        RoundedCornerShape(21.dp)
                    )
                    .clickable(enabled = !loading.value) {
                        if (loading.value || !canModify("操作此报告")) return@clickable
                        // For example, isBound() false gives isBind true, so actionText is "绑定此报告"
                        // and the note says customers will be able to see the report.
                        val isBind = !reportState.value.isBound()
                        val actionText = if (isBind) "绑定此报告" else "取消绑定"
                        Uni.showModal(
                            content = "确定${actionText}吗？\n(${
                                if (isBind) "绑定后，外网客户可在店铺车辆中查看此检测报告" else "取消绑定后，外网客户将无法查看此检测报告"
                            })",
                            confirmText = "确定",
                            success = { res ->
                                if (!res.confirm) return@showModal
                                loading.value = true
                                scope.launch {
                                    loading.value = false
                                    currentBack()
                                }
                            }
                        )
                    }
                    .padding(top = 10.dp),
                color = Color.White,
                fontSize = getDisplayService().getFontSize(16f).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }
    }
}

/**
 * The factory creates the view, configures it and loads the URL once; update reloads only for a
 * different URL; both paths pass the view out through onReady.
 */
@Composable
private fun ZhongyunchuangReportWebView(
    url: String,
    onReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    AndroidView(
        modifier = modifier.background(Color.White),
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // JavaScript and DOM storage are enabled for the viewer page; useWideViewPort
                // together with loadWithOverviewMode fits the page width to the view.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to an external browser.
                webViewClient = WebViewClient()
                loadUrl(url)
                onReady(this)
            }
        },
        update = { view ->
            if (view.url != url) {
                // Comparing with view.url means recomposition with an unchanged url does not
                // reload the page.
                view.loadUrl(url)
            }
            onReady(view)
        }
    )
}

/**
 * Each field reads info first, then report, then the converter default. For example, info without
 * "pdf" plus report {"pdf":"x.pdf"} gives "x.pdf". A present but empty string in info does not
 * fall back. Missing or non-map info and report become empty maps, and billId reads only the top
 * level.
 */
private fun Map<String, Any?>.toZhongyunchuangReportState(): ZhongyunchuangReportState {
    val info = asMap(this["info"]) ?: emptyMap()
    val report = asMap(this["report"]) ?: emptyMap()
    return ZhongyunchuangReportState(
        billId = asLong(this["billId"]),
        reportId = asLong(info["reportId"], asLong(report["reportId"])),
        bindId = asLong(info["bindId"], asLong(report["bindId"])),
        pdf = asString(info["pdf"], asString(report["pdf"])),
        modifyAuthority = asBoolean(this["modifyAuthority"], true),
        overviewAuth = asBoolean(this["overviewAuth"], true)
    )
}

private fun Map<String, Any>.responseCode(): Int {
    return asInt(this["code"], asInt(this["status"], asInt(this["responseCode"])))
}

private fun Map<String, Any>.responseMessage(defaultValue: String): String {
    val message = asString(this["msg"], asString(this["message"], defaultValue))
    return if (message.isNotBlank()) message else defaultValue
}

/**
 * Keys are stringified, so key 1 becomes "1", and when two keys stringify the same, the later
 * entry wins. A JSONObject is copied key by key through opt, and nested values are left
 * unconverted; any other input, including null, returns null.
 */
private fun asMap(value: Any?): Map<String, Any?>? {
    return when (value) {
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to v }
        is JSONObject -> {
            val map = mutableMapOf<String, Any?>()
            value.keys().asSequence().forEach { key ->
                map[key] = value.opt(key)
            }
            map
        }
        else -> null
    }
}

/**
 * Numbers and Booleans are stringified, e.g. 12.0 gives "12.0"; null and all other types,
 * including JSONObject.NULL, give default.
 */
private fun asString(value: Any?, default: String = ""): String {
    return when (value) {
        is String -> value
        is Number, is Boolean -> value.toString()
        else -> default
    }
}

/**
 * Fractional numbers are truncated, so 3.9 gives 3. Strings are trimmed and then parsed, so " 42 "
 * gives 42, while "4.2" or "" fall back to default.
 */
private fun asLong(value: Any?, default: Long = 0L): Long {
    return when (value) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull() ?: default
        else -> default
    }
}

/**
 * Same rules as asLong but for Int; a Long outside Int range keeps only its low 32 bits.
 */
private fun asInt(value: Any?, default: Int = 0): Int {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.trim().toIntOrNull() ?: default
        else -> default
    }
}

/**
 * Any number whose toInt is nonzero is true, while 0.5 truncates to 0 and is false. Strings are
 * trimmed, lowercased and matched against the listed words, so any other string such as "no" gives
 * false, not default. Only values that are not Boolean, Number or String use default.
 */
private fun asBoolean(value: Any?, default: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> value.trim().lowercase() in setOf("true", "1", "yes", "y", "是")
        else -> default
    }
}
