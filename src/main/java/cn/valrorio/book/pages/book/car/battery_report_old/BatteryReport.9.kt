package cn.valrorio.book.pages.book.car.battery_report_old

import android.graphics.Bitmap
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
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
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.revealWebViewAfterFirstVisualFrame

/**
 * 电池检测网页容器。
 * 页面首个可见帧出来之前显示占位文案，WebView 保持透明。
 */
@Composable
private fun BatteryReportWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The flag starts false and is set true only from the reveal callback. Page starts and
    // main-frame errors set it back to false, so the placeholder reappears.
    var isWebViewReady by remember(url) { mutableStateOf(false) }
    Box(
        modifier = modifier.background(colorResource(R.color.color_FFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        // WebView 可见之前先显示本地占位文案，避免只看到白屏。
        if (!isWebViewReady) {
            Text(
                text = "加载中...",
                fontSize = displayService.getFontSize(14f).sp,
                color = colorResource(R.color.color_8B8B8B),
            )
        }
        // The WebView is declared after the placeholder, so it is drawn on top of it. While its
        // alpha is 0 the placeholder text shows through.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { context ->
                WebView(context).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    // 首帧先隐藏 WebView，避免报错页或白屏在首次 reveal 前露出来。
                    alpha = 0f
                    // 开启网页运行所需的 WebView 能力。
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    settings.cacheMode = WebSettings.LOAD_DEFAULT
                    settings.useWideViewPort = true
                    settings.loadWithOverviewMode = true
                    settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    // 容器背景和 WebView 的 forceDark 一起跟随暗色模式。
                    setBatteryReportBackground(this, isDarkMode)
                    configureBatteryReportForceDark(this, isDarkMode)
                    webViewClient = object : WebViewClient() {
                        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                            // 每次开始加载新地址前，先把 WebView 内容面重新压回隐藏态，
                            // 避免短暂看到上一份页面。
                            view?.alpha = 0f
                            isWebViewReady = false
                        }

                        override fun onPageFinished(view: WebView?, url: String?) {
                            // A blank url or a null view skips the reveal, which leaves the
                            // WebView transparent and the placeholder visible.
                            if (url.isNullOrBlank() || view == null) return
                            // 首个可见帧提交后再恢复 alpha，之前 WebView 保持透明。
                            revealBatteryReportWebView(view) {
                                isWebViewReady = true
                            }
                        }

                        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                            super.onReceivedError(view, request, error)
                            // Only main-frame failures hide the page. A failing image or script
                            // leaves a page that is already revealed visible.
                            val isMainFrameError = request?.isForMainFrame == true
                            if (isMainFrameError) {
                                // 主文档失败时立即取消 alpha 动画并把占位文案恢复出来，避免错误页闪出来。
                                view?.animate()?.cancel()
                                view?.alpha = 0f
                                isWebViewReady = false
                            }
                        }

                        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                            super.onReceivedHttpError(view, request, errorResponse)
                            // HTTP status errors follow the same main-frame-only rule as network
                            // errors.
                            if (request?.isForMainFrame == true) {
                                // 主文档 HTTP 错误同样保持隐藏，并恢复占位文案。
                                view?.animate()?.cancel()
                                view?.alpha = 0f
                                isWebViewReady = false
                            }
                        }
                    }
                    loadUrl(url)
                    // The caller also receives this WebView again on every update pass, so
                    // onWebViewReady must tolerate repeated calls with the same instance.
                    onWebViewReady(this)
                }
            },
            update = { webview ->
                // Compose 在外层背景色切换后不会自动改 WebView，这里显式同步一次。
                setBatteryReportBackground(webview, isDarkMode)
                configureBatteryReportForceDark(webview, isDarkMode)
                if (webview.url != url) {
                    // 如果地址切走了，需要把旧页面的 alpha 动画先取消，再重置到隐藏态，
                    // 避免上一页刚显出来时又立刻被新地址的加载流程拉回透明态。
                    webview.animate().cancel()
                    // This reloads whenever the WebView's current url differs from url, and the
                    // reset to alpha 0 happens before the load starts.
                    webview.alpha = 0f
                    webview.loadUrl(url)
                }
                onWebViewReady(webview)
            },
        )
    }
}

/**
 * 电池检测图片编辑层：图片网格，支持预览、删除、选图和失败重试。
 */
@Composable
private fun BatteryReportImageEditor(
    imgList: List<String>,
    pendingImages: List<CoordinatedImageUpload>,
    onPreview: (Int) -> Unit,
    onDelete: (Int) -> Unit,
    onChoose: () -> Unit,
    onRetry: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        item {
            // The layout is recomputed only when the lists or the device density change. The cell
            // count includes both uploaded and pending images, so 3 stored plus 2 pending gives 5
            // cells.
            val layoutState = remember(imgList, pendingImages, displayService.deviceDensity) {
                calculateEvaluateImageLayout(
                    itemCount = imgList.size + pendingImages.size,
                    insetPadding = screenPadding(),
                    columnGap = btn(8f),
                    screenWidth = displayService.getWidth(),
                )
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                EvaluateUploadImageGrid(
                    imgList = imgList,
                    pendingImages = pendingImages,
                    layoutState = layoutState,
                    onPreview = onPreview,
                    onDelete = onDelete,
                    onChoose = onChoose,
                    onRetry = onRetry,
                )
            }
        }
    }
}

/**
 * This is the single place where the report is revealed. onPageFinished passes the callback that
 * clears the placeholder.
 */
private fun revealBatteryReportWebView(
    view: WebView,
    onReady: () -> Unit,
) {
    view.revealWebViewAfterFirstVisualFrame(onReady = onReady)
}
