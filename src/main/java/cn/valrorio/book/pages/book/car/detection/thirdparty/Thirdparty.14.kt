package cn.valrorio.book.pages.book.car.detection.thirdparty

import android.annotation.SuppressLint
import android.os.Build
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame

@Composable
private fun ThirdpartyActionButton(
    text: String,
    backgroundColor: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(42.dp)
            .clip(RoundedCornerShape(21.dp))
            .background(backgroundColor)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The label stays on one line and ellipsizes to fit the fixed height.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp),
            fontSize = getDisplayService().getFontSize(16f).sp,
            fontWeight = FontWeight.Bold,
            color = Color.White,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun ThirdpartyWebView(url: String, modifier: Modifier = Modifier) {
    val isDarkMode = getDisplayService().isDarkMode().collectAsState()
    // Keyed on url, so a new address resets the loading state and brings back the placeholder.
    var isLoaded by remember(url) { mutableStateOf(false) }
    Box(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        if (!isLoaded) {
            Text(
                text = "加载中...",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Stays invisible until the first visual frame is ready
                    alpha = 0f
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            // With no view there is nothing to reveal; isLoaded stays false and
                            // the placeholder remains.
                            revealThirdpartyWebView(view ?: return) {
                                isLoaded = true
                            }
                        }
                    }
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    applyDarkModeToWebView(isDarkMode.value)
                    loadUrl(url)
                }
            },
            update = { webView ->
                webView.applyDarkModeToWebView(isDarkMode.value)
                if (webView.url != url) {
                    // Cancels any running view animation first, so it can't raise alpha again
                    // after the reset below.
                    webView.animate().cancel()
                    webView.alpha = 0f
                    webView.loadUrl(url)
                }
            }
        )
    }
}

internal fun revealThirdpartyWebView(view: WebView, onReady: () -> Unit) {
    revealWebViewAfterFirstVisualFrame(view = view, onReady = onReady)
}

private fun WebView.applyDarkModeToWebView(isDarkMode: Boolean) {
    // forceDark exists only from Android 10 (API 29); older devices get just the background color
    // below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        settings.forceDark = if (isDarkMode) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
    }
    // The background shows through until the page paints, so it follows the theme to avoid a white
    // flash in dark mode.
    setBackgroundColor(if (isDarkMode) Color(0xFF272727).toArgb() else android.graphics.Color.WHITE)
}

private fun Map<String, Any>.toThirdpartyRouteState(): ThirdpartyRouteState {
    val source = unwrapThirdpartyRouteParams()
    if (source.isEmpty() && this.isEmpty()) {
        return ThirdpartyRouteState(error = "页面参数错误")
    }

    // Both keys must be present even though a positive id inside "book" takes priority for bookId.
    if (!source.containsKey("billId") || !source.containsKey("bookId")) {
        return ThirdpartyRouteState(error = "页面参数缺失")
    }

    val billId = source["billId"].asLong()
    val book = source["book"].toThirdpartyBookRef()
    val bookId = book.bookId.takeIf { it > 0L } ?: source["bookId"].asLong()

    // Zero or negative ids, including ones that failed to parse, are rejected.
    if (billId <= 0L || bookId <= 0L) {
        return ThirdpartyRouteState(error = "页面参数无效")
    }

    return ThirdpartyRouteState(
        billId = billId,
        bookId = bookId,
        book = book.takeIf { it.bookId > 0L } ?: ThirdpartyRouteBookRef(bookId = bookId),
        report = source["report"].toThirdpartyReport(),
        pdf = source["pdf"].toThirdpartyPdf(),
        isBind = source["isBind"].asBoolean(false),
        modifyAuthority = source["modifyAuthority"].asBoolean(true),
        closed = source["closed"].asBoolean(false),
        hasTarget = source["target"].asMap() != null,
        target = source["target"].toThirdpartyTargetRef(),
        hasOverviewAuth = source.containsKey("overviewAuth"),
        overviewAuth = source["overviewAuth"].asBoolean(true)
    )
}

// Route keys may sit at the top level or be nested under "params", "param" or "data"
private fun Map<String, Any>.unwrapThirdpartyRouteParams(): Map<String, Any> {
    val params = this["params"].asMap()
    val param = this["param"].asMap()
    val data = this["data"].asMap()

    return when {
        // The top level wins, then "params", "param", "data"; if none has the keys, the map itself
        // is returned so the caller reports missing keys.
        this.hasThirdpartyRouteKeys() -> this
        params?.hasThirdpartyRouteKeys() == true -> params
        param?.hasThirdpartyRouteKeys() == true -> param
        data?.hasThirdpartyRouteKeys() == true -> data
        else -> this
    }
}
