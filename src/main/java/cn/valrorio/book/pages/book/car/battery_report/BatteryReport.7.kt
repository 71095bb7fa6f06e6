package cn.valrorio.book.pages.book.car.battery_report

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import coil.compose.rememberAsyncImagePainter

// Link reports are shown in a web view; other reports list their images.
@Composable
private fun BatteryReportPreview(
    reportData: BatteryReportData,
    link: String,
    imgList: List<String>,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    onPreview: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // A link report with a blank link shows the empty message instead of loading a page.
    if (reportData.name == "link" && link.isNotBlank()) {
        BatteryReportWebView(
            url = link.toBatteryReportLinkPath(),
            isDarkMode = isDarkMode,
            onWebViewReady = onWebViewReady,
            modifier = modifier.fillMaxWidth()
        )
    } else if (reportData.name == "link") {
        BatteryReportEmpty(modifier = modifier.fillMaxWidth())
    } else {
        LazyColumn(
            modifier = modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            // Index and url together make the key, so duplicate urls in the list still get unique
            // keys.
            itemsIndexed(imgList, key = { index, url -> "$index-$url" }) { index, url ->
                Image(
                    painter = rememberAsyncImagePainter(model = url),
                    contentDescription = "电池报告图片",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onPreview(index) },
                    contentScale = ContentScale.FillWidth
                )
            }
        }
    }
}

@Composable
private fun BatteryReportEmpty(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        Text(
            text = "暂无电池报告",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(14f).sp
        )
    }
}

@Composable
private fun BatteryReportWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on url, so a new url resets the flag and the loading text shows again.
    var isLoaded by remember(url) { mutableStateOf(false) }
    Box(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center
    ) {
        // The WebView is drawn above this text but stays at alpha 0 until loaded, so the text
        // stays visible meanwhile.
        if (!isLoaded) {
            Text(
                text = "加载中...",
                color = colorResource(R.color.color_8B8B8B),
                fontSize = displayService.getFontSize(14f).sp
            )
        }
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            update = { webView ->
                webView.setBatteryReportBackground(isDarkMode)
                webView.configureBatteryReportForceDark(isDarkMode)
                if (webView.url != url) {
                    webView.loadUrl(url)
                }
                onWebViewReady(webView)
            },
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                    // Kept invisible until the page has finished loading
                    alpha = 0f
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    // With loadWithOverviewMode, the page is zoomed out to fit the view's width.
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    // Both are also reapplied in update, so a dark mode change reaches an existing
                    // view.
                    setBatteryReportBackground(isDarkMode)
                    configureBatteryReportForceDark(isDarkMode)
                    webViewClient = object : WebViewClient() {
                        // This is the only place that reveals the view and clears the loading
                        // flag.
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            view?.alpha = 1f
                            isLoaded = true
                        }
                    }
                    loadUrl(url)
                    onWebViewReady(this)
                }
            }
        )
    }
}
