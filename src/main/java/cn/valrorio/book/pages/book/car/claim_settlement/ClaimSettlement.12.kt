package cn.valrorio.book.pages.book.car.claim_settlement

import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.rememberLongImageRequest
import coil.compose.AsyncImage

@Composable
private fun ClaimSettlementPreviewContent(
    claimSettlementName: String,
    linkPath: String,
    imgList: List<String>,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    onPreviewImageTap: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Only the "link" mode shows a web page; every other name falls through to the image list.
    if (claimSettlementName == "link") {
        // A blank link shows the placeholder text instead of loading an empty page.
        if (linkPath.isNotBlank()) {
            ClaimSettlementWebView(
                url = linkPath,
                isDarkMode = isDarkMode,
                onWebViewReady = onWebViewReady,
                modifier = modifier
            )
        } else {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                Text(
                    text = "暂无出险记录",
                    color = colorResource(R.color.color_8B8B8B),
                    fontSize = displayService.getFontSize(14f).sp
                )
            }
        }
        return
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        imgList.forEach { imgUrl ->
            val request = rememberLongImageRequest(imgUrl, true)
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPreviewImageTap(imgUrl) },
                contentScale = ContentScale.FillWidth
            )
        }
    }
}

@Composable
private fun ClaimSettlementWebView(
    url: String,
    isDarkMode: Boolean,
    onWebViewReady: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = android.view.ViewGroup.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT
                )
                // The factory runs only once, so background and force-dark are applied again in
                // the update block for later theme changes.
                setClaimSettlementBackground(this, isDarkMode)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                configureClaimSettlementForceDark(this, isDarkMode)
                // An empty client keeps link navigation inside this WebView instead of handing it
                // to another app.
                webViewClient = object : WebViewClient() {}
                loadUrl(url)
                // The caller receives the view here and again on every update.
                onWebViewReady(this)
            }
        },
        modifier = modifier,
        update = { view ->
            setClaimSettlementBackground(view, isDarkMode)
            configureClaimSettlementForceDark(view, isDarkMode)
            // Only reload when the shown page differs from the requested link
            if (view.url != url) {
                view.loadUrl(url)
            }
            onWebViewReady(view)
        }
    )
}

private fun openShareSelectorLater(
    currentItems: List<String>,
    isXny: Boolean,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    onSelected: (List<String>) -> Unit,
    setCallbackId: (String) -> Unit,
    unregister: () -> Unit
) {
    // Drops the previous listener before a new event name is registered.
    unregister()
    // The timestamp plus a random suffix from 0 to 9999 gives each opening its own event name, so
    // a result can never reach a listener from an earlier opening.
    val callbackId = "claim-settlement-share-items-${System.currentTimeMillis()}-${(0..9999).random()}"
    // The listener is registered before navigating, so the selector's result has a receiver when
    // it fires.
    EventUtil.on(callbackId) { selected ->
        onSelected(selected.asStringList())
    }
    // The event name is handed back so the caller can unregister this listener later.
    setCallbackId(callbackId)
    onNavigate(
        "pages/book/common/muti-selector/muti-selector",
        mapOf(
            "title" to "选择项目",
            "event" to callbackId,
            "hideNoLimit" to true,
            "item" to currentItems,
            "list" to shareSelectorList(isXny).map { it.toRouteMap() }
        )
    )
}

private fun defaultShareItems(): List<String> = listOf("出险记录")
