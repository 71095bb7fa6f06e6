package cn.valrorio.book.pages.book.car.insurance_policy

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame

@Composable
private fun InsurancePolicyEmpty(
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "暂无保单信息",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

@Composable
private fun InsurancePolicyWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on url, so a new url starts over with the loading placeholder.
    var contentLoaded by remember(url) { mutableStateOf(false) }
    Box(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // The placeholder shows through because the WebView starts at alpha 0.
        if (!contentLoaded) {
            Text(
                text = "加载中...",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
        AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // 初始 alpha 设为 0，首个可见帧后再显示
                alpha = 0f
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                setInsurancePolicyBackground(this, isDarkMode)
                configureInsurancePolicyForceDark(this, isDarkMode)
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, loadedUrl: String?) {
                        super.onPageFinished(view, loadedUrl)
                        revealInsurancePolicyWebView(view) {
                            // This runs only after the first visual frame, so the placeholder is
                            // never dropped while the page is still blank.
                            contentLoaded = true
                        }
                    }
                }
                loadUrl(url)
                // 立即回调，让调用方在加载期间持有最新引用
                onWebViewReady(this)
            }
        },
        modifier = Modifier.fillMaxSize(),
        update = { webView ->
            setInsurancePolicyBackground(webView, isDarkMode)
            configureInsurancePolicyForceDark(webView, isDarkMode)
            if (webView.url != url) {
                // Cancel any running reveal animation and hide the view, so it stays hidden until
                // the new page's first visual frame instead of showing mid-load.
                webView.animate().cancel()
                webView.alpha = 0f
                webView.loadUrl(url)
            }
            onWebViewReady(webView)
        }
    )
    }
}

private fun revealInsurancePolicyWebView(
    view: WebView,
    onReady: () -> Unit
) {
    view.revealWebViewAfterFirstVisualFrame(
        onReady = onReady
    )
}
