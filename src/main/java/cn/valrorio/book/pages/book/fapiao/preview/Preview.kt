/*
 * Shows an invoice preview page in landscape inside a WebView and lets the user issue or print the
 * invoice through HTTP calls. Page params are unwrapped into book, bill and invoice state. A
 * remote preview loads its URL directly. Otherwise the pre-issue data is fetched and turned into a
 * JavaScript script, which fills a local HTML template once that page finishes loading. The page
 * composable owns all mutable state and passes plain values and callbacks down to PreviewContent,
 * PreviewTopBar and FapiaoPreviewWebView, while the map helpers at the end read values that may
 * arrive as numbers, strings, JSON text or JSONObject.
 */
package cn.valrorio.book.pages.book.fapiao.preview

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import cn.valrorio.book.R
import cn.valrorio.common.components.Icon
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.displayService
import cn.valrorio.common.services.userService
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.services.httpManager
import cn.valrorio.core.utils.Logger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import kotlin.coroutines.resume

/**
 * Forwards its arguments unchanged to CashbookFapiaoPreviewPreviewPage, so both entry points
 * render the same page.
 */
@Composable
fun BookFapiaoPreviewPreviewPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    CashbookFapiaoPreviewPreviewPage(params = params, onBack = onBack)
}

/**
 * Holds all page state in remembered MutableStates and wires it to the UI through callbacks. The
 * LaunchedEffect rebuilds state whenever params change, and the two DisposableEffects manage
 * orientation and WebView lifetime. The onMake, onPrint and onLocalPageFinished lambdas run their
 * network or script work on the composition's coroutine scope, so that work is cancelled when the
 * page leaves composition.
 */
@Composable
fun CashbookFapiaoPreviewPreviewPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // May be null when the context chain holds no Activity; the orientation code below then does
    // nothing.
    val activity = context.findActivity()
    // Captured before the DisposableEffect forces landscape, so onDispose can restore the value
    // the activity had when the page opened.
    val originalOrientation = remember(activity) {
        activity?.requestedOrientation ?: ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    // Set by FapiaoPreviewWebView through onWebViewReady and used only as the key that lets the
    // DisposableEffect below destroy the view.
    val webView = remember { mutableStateOf<WebView?>(null) }

    val book = remember { mutableStateOf(PreviewBookInfo()) }
    val bill = remember { mutableStateOf(PreviewBillInfo()) }
    val fapiao = remember { mutableStateOf(PreviewFapiaoInfo()) }

    // Kept blank for a local preview until the pre-issue data has been fetched, so no WebView is
    // created and no page finishes loading before localRenderScript is ready.
    val webUrl = remember { mutableStateOf("") }
    val localRenderScript = remember { mutableStateOf("") }
    // Makes the render script run once per params value even if the WebView reports several
    // finished page loads.
    val localRenderStarted = remember { mutableStateOf(false) }
    // Starts true so a spinner shows while the first LaunchedEffect pass is still deciding which
    // preview to use.
    val isLoading = remember { mutableStateOf(true) }
    // Blocks a second issue request while one is running, and disables the top bar button through
    // PreviewContent.
    val isSubmitting = remember { mutableStateOf(false) }

    // Re-runs on every new params map and resets the preview state first, so values from an
    // earlier invoice do not carry over into the new one.
    LaunchedEffect(params) {
        val initial = params.toPreviewInitialState()
        book.value = initial.book
        bill.value = initial.bill
        fapiao.value = initial.fapiao

        // The URL comes from PreviewFapiaoInfo.webUrl with the isEcar flag and is the one loaded
        // on every path below; only its timing differs.
        val fallbackUrl = initial.fapiao.webUrl(initial.isEcar)
        // A remote preview gets its URL at once. A local one stays blank here, so PreviewContent
        // shows the plain spinner while fetchPreFapiao runs.
        webUrl.value = if (initial.fapiao.isRemotePreview()) fallbackUrl else ""
        localRenderStarted.value = false
        localRenderScript.value = ""

        // Without a positive invoice id there is nothing to fetch, so the fallback URL is shown as
        // it is and loading ends immediately.
        if (initial.fapiao.id <= 0 || initial.fapiao.isRemotePreview()) {
            webUrl.value = fallbackUrl
            isLoading.value = false
        } else {
            val preFapiaoData = fetchPreFapiao(initial.fapiao.id)
            // A failed fetch yields null and thus an empty script. The template still loads and
            // prepareCompleteInvoicePreview still runs; the template is just left unfilled.
            localRenderScript.value = preFapiaoData?.let { buildRenderJs(it, initial.fapiao.type, initial.isEcar) }.orEmpty()
            webUrl.value = fallbackUrl
            // Loading stays true until onLocalPageFinished has run the script, which keeps the
            // overlay over the unfilled template.
            isLoading.value = true
        }

        previewLogger.info("$LOG_TAG id=${initial.fapiao.id} type=${initial.fapiao.type}")

        // The device status request runs only with a positive user id and book id. It updates
        // printFp, which onPrint checks before allowing a print.
        val userId = userService.getUser().userId
        if (userId > 0 && book.value.bookId > 0) {
            // Launched on the composition scope rather than awaited, so the preview is not held up
            // by the status request.
            scope.launch {
                runCatching {
                    withContext(Dispatchers.IO) {
                        val data = httpManager.post<Map<String, Any?>>(
                            GET_DEVICE_STATUS_API,
                            mapOf("userId" to userId, "bookId" to book.value.bookId)
                        )
                        if (data.responseCode() == 200) {
                            // Only a 200 reply updates the book. The status fields may sit under
                            // "data" or at the top level. When printFp and isPrintFp are both
                            // missing, asBoolean returns the current printFp, so the earlier value
                            // is kept.
                            val status = data["data"].asMap() ?: data
                            book.value = PreviewBookInfo(
                                book.value.bookId,
                                status.value("printFp", "isPrintFp").asBoolean(book.value.printFp),
                                book.value.raw
                            )
                        }
                        data
                    }
                }.onFailure {
                    previewLogger.warn("$LOG_TAG getDeviceStatus error: ${it.message.orEmpty()}")
                }
            }
        }
    }

    DisposableEffect(activity) {
        // Held for the page's lifetime. Because the effect is keyed on activity, a different
        // activity is also forced to landscape and later restored.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        onDispose {
            activity?.requestedOrientation = originalOrientation
        }
    }

    // Keyed on the current view. When onWebViewReady stores a new instance, onDispose destroys the
    // previous one, and the last one is destroyed when the page leaves composition.
    DisposableEffect(webView.value) {
        val view = webView.value
        onDispose {
            view?.destroy()
        }
    }

    PreviewContent(
        webUrl = webUrl.value,
        fapiao = fapiao.value,
        isLoading = isLoading.value,
        isSubmitting = isSubmitting.value,
        onBack = onBack,
        onMake = {
            val userId = userService.getUser().userId
            if (userId <= 0 || book.value.bookId <= 0 || bill.value.billId <= 0) {
                // Issuing needs positive user, book and bill ids; if any is zero or negative, this
                // toast is shown instead of sending a request.
                Uni.showFailToast("参数异常，请返回重试")
            } else {
                // Checked after the id check, so a second tap during a running request is ignored
                // without any message.
                if (isSubmitting.value) return@PreviewContent
                scope.launch {
                    isSubmitting.value = true
                    Uni.showLoading("请稍后...")
                    runCatching {
                        // Copies the raw invoice map and overrides the four context fields, so the
                        // server gets the full invoice plus the current ids. Any keys with the
                        // same names in the raw map are replaced.
                        val all = fapiao.value.raw.toMutableMap()
                        all["userId"] = userId
                        all["bookId"] = book.value.bookId
                        all["billId"] = bill.value.billId
                        all["type"] = fapiao.value.type
                        val data = withContext(Dispatchers.IO) {
                            httpManager.post<Map<String, Any?>>(MAKE_FAPIAO_API, all)
                        }
                        // Called on both the success and the failure path, so the loading dialog
                        // does not stay up after the request ends.
                        Uni.hideLoading()
                        if (data.responseCode() == 200) {
                            Uni.showSuccessToast("${fapiao.value.makeSuccessTitle()}开具成功")
                            // Leaves the success toast visible for a second before leaving the
                            // page.
                            delay(1000)
                            onBack()
                        } else {
                            Uni.showFailToast(data.responseMessage("开票失败，请稍后再试"))
                        }
                    }.onFailure {
                        Uni.hideLoading()
                        previewLogger.warn("$LOG_TAG onMake error: ${it.message.orEmpty()}")
                        Uni.showFailToast("网络异常，请稍后再试")
                    }
                    // Runs after both outcomes because runCatching swallows the failure; on
                    // success it runs after onBack.
                    isSubmitting.value = false
                }
            }
        },
        onPrint = {
            if (!book.value.printFp) {
                // The checks run in a fixed order: print permission, then voided invoice, then
                // electronic invoice (non-blank invoice text), and only then the confirm dialog
                // naming the paper invoice number. Reordering them changes which message the user
                // sees first.
                Uni.showModal(
                    title = "开票宝提示",
                    content = "您暂无权限打印发票，请联系账本管理员开通权限",
                    showCancel = false,
                    confirmText = "确定"
                )
            } else if (fapiao.value.isInvalid) {
                Uni.showModal(
                    title = "开票宝提示",
                    content = "此发票已作废，无法打印",
                    showCancel = false,
                    confirmText = "确定"
                )
            } else if (fapiao.value.invoice.trim().isNotBlank()) {
                Uni.showModal(
                    title = "开票宝提示",
                    content = "该发票是电子发票一般不需要打印，如需打印请登录示例应用电脑端打印",
                    showCancel = false,
                    confirmText = "确定"
                )
            } else {
                Uni.showModal(
                    title = "开票宝提示",
                    content = "请确定发票打印机上准备打印的纸质发票号码是${fapiao.value.iNo}吗？",
                    showCancel = true,
                    cancelText = "取消",
                    confirmText = "确定"
                ) { res ->
                    if (res.confirm) {
                        // Re-read inside the confirm callback, so the check uses the user and ids
                        // that are current when the user confirms.
                        val userId = userService.getUser().userId
                        if (userId <= 0 || book.value.bookId <= 0 || fapiao.value.id <= 0) {
                            Uni.showFailToast("参数异常，请返回重试")
                        } else {
                            scope.launch {
                                Uni.showLoading("请稍后...")
                                runCatching {
                                    val data = withContext(Dispatchers.IO) {
                                        httpManager.post<Map<String, Any?>>(
                                            PRINT_FAPIAO_API,
                                            mapOf(
                                                "userId" to userId,
                                                "bookId" to book.value.bookId,
                                                "id" to fapiao.value.id
                                            )
                                        )
                                    }
                                    Uni.hideLoading()
                                    if (data.responseCode() == 200) {
                                        // After a 200 reply, a loading dialog is shown for a fixed
                                        // five seconds; the code does not wait for any print
                                        // result.
                                        Uni.showLoading("正在打印中...")
                                        delay(5000)
                                        Uni.hideLoading()
                                    } else {
                                        Uni.showFailToast(data.responseMessage("打印失败，请稍后再试"))
                                    }
                                }.onFailure {
                                    Uni.hideLoading()
                                    previewLogger.warn("$LOG_TAG print error: ${it.message.orEmpty()}")
                                    Uni.showFailToast("网络异常，请稍后再试")
                                }
                            }
                        }
                    }
                }
            }
        },
        onWebViewReady = { webView.value = it },
        onLocalPageFinished = { view ->
            if (!localRenderStarted.value) {
                // Set before launching, so a second finished load that arrives while the script is
                // still running does not start it again.
                localRenderStarted.value = true
                scope.launch {
                    val script = localRenderScript.value
                    if (script.isNotBlank()) {
                        // Awaited so that prepareCompleteInvoicePreview runs only after the
                        // template has been filled.
                        view.evaluateJavascriptAwait(script)
                    }
                    view.prepareCompleteInvoicePreview()
                    // Clearing this removes the overlay, and that happens only after both scripts
                    // have returned.
                    isLoading.value = false
                }
            }
        }
    )
}

/**
 * Shows a top bar above one of four bodies: a remote WebView, a local WebView with a loading
 * overlay, a plain spinner, or an empty-content message. The order of the when branches matters. A
 * remote invoice with a URL comes first, any other URL means the local template, and only without
 * a URL does isLoading choose between the spinner and the empty text.
 */
@Composable
private fun PreviewContent(
    webUrl: String,
    fapiao: PreviewFapiaoInfo,
    isLoading: Boolean,
    isSubmitting: Boolean,
    onBack: () -> Unit,
    onMake: () -> Unit,
    onPrint: () -> Unit,
    onWebViewReady: (WebView) -> Unit,
    onLocalPageFinished: (WebView) -> Unit
) {
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val pageColor = colorResource(R.color.color_F0F0F0)
    val textColor = colorResource(R.color.color_000000)
    val hintColor = colorResource(R.color.color_A9A9A9)
    val primaryColor = colorResource(R.color.color_C40000)

    val density = LocalDensity.current
    val view = LocalView.current
    // Reads the Compose navigation inset and also the root view's navigation bar inset.
    // getInsetsIgnoringVisibility reports the bar height even while the bar is hidden.
    val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val systemBars = ViewCompat.getRootWindowInsets(view)
        ?.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars())
    val systemBottom = systemBars?.bottom ?: 0
    val systemBottomDp = with(density) { systemBottom.toDp() }

    // Bottom padding is the largest of the two inset readings and 20dp. For example, readings of
    // 0dp and 48dp give 48dp, and two zero readings give 20dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(whiteColor)
            .padding(bottom = maxOf(navigationBottom, systemBottomDp, 20.dp))
    ) {
        PreviewTopBar(
            fapiao = fapiao,
            enabled = !isSubmitting,
            textColor = textColor,
            primaryColor = primaryColor,
            whiteColor = whiteColor,
            onBack = onBack,
            onMake = onMake,
            onPrint = onPrint
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(pageColor),
            contentAlignment = Alignment.Center
        ) {
            when {
                // The remote branch passes an empty onPageFinished and shows no overlay, so its
                // loading progress is not tracked here.
                webUrl.isNotBlank() && fapiao.isRemotePreview() -> {
                    FapiaoPreviewWebView(
                        url = webUrl,
                        backgroundColor = whiteColor,
                        modifier = Modifier.fillMaxSize(),
                        onWebViewReady = onWebViewReady,
                        onPageFinished = { }
                    )
                }

                // Local template: the overlay sits above the WebView in the same Box and hides it
                // until isLoading turns false, so the unfilled template is never visible.
                webUrl.isNotBlank() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.TopStart
                    ) {
                        FapiaoPreviewWebView(
                            url = webUrl,
                            backgroundColor = pageColor,
                            modifier = Modifier.fillMaxSize(),
                            onWebViewReady = onWebViewReady,
                            onPageFinished = onLocalPageFinished
                        )
                        if (isLoading) {
                            Column(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(pageColor),
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.Center
                            ) {
                                CircularProgressIndicator(modifier = Modifier.size(40.dp), color = primaryColor)
                                Spacer(modifier = Modifier.height(12.dp))
                                Text(
                                    text = "正在生成发票预览...",
                                    color = textColor,
                                    fontSize = displayService.getFontSize(14f).sp,
                                    lineHeight = displayService.getFontSize(16f).sp
                                )
                            }
                        }
                    }
                }

                // Reached only while webUrl is blank, such as during fetchPreFapiao.
                isLoading -> {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        CircularProgressIndicator(modifier = Modifier.size(40.dp), color = primaryColor)
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = "正在生成发票预览...",
                            color = textColor,
                            fontSize = displayService.getFontSize(14f).sp,
                            lineHeight = displayService.getFontSize(16f).sp
                        )
                    }
                }

                else -> {
                    // Shown when there is neither a URL nor a load in progress, for example when
                    // the fallback URL comes back blank.
                    Text(
                        text = "暂无可预览内容",
                        color = hintColor,
                        fontSize = displayService.getFontSize(14f).sp,
                        lineHeight = displayService.getFontSize(16f).sp
                    )
                }
            }
        }
    }
}

/**
 * Draws a fixed 35dp bar below the status bar, with a back icon on the left and at most one action
 * button on the right. The issue button takes precedence over the print button when both
 * predicates hold.
 */
@Composable
private fun PreviewTopBar(
    fapiao: PreviewFapiaoInfo,
    enabled: Boolean,
    textColor: Color,
    primaryColor: Color,
    whiteColor: Color,
    onBack: () -> Unit,
    onMake: () -> Unit,
    onPrint: () -> Unit
) {
    val barHeight = 35.dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(barHeight)
            .background(colorResource(R.color.color_FFFFFF)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .padding(start = 10.dp)
                .size(30.dp)
                .pressEffectClickable(PressPosition.Left, onClick = onBack),
            contentAlignment = Alignment.Center
        ) {
            Icon("\ueab4", 20f, textColor, FontWeight.Bold)
        }
        Spacer(modifier = Modifier.weight(1f))
        // Both predicates come from PreviewFapiaoInfo; this else-if makes sure only one button is
        // rendered.
        if (fapiao.shouldShowMakeButton()) {
            PreviewActionButton(
                text = "确认开票",
                enabled = enabled,
                primaryColor = primaryColor,
                whiteColor = whiteColor,
                onClick = onMake
            )
        } else if (fapiao.shouldShowPrintButton()) {
            PreviewActionButton(
                text = fapiao.getPrintText(),
                enabled = enabled,
                primaryColor = primaryColor,
                whiteColor = whiteColor,
                onClick = onPrint
            )
        }
    }
}

/**
 * The clickable sits between the background and the inner padding, so the whole red pill, padding
 * included, reacts to taps. A disabled button keeps its look but ignores clicks.
 */
@Composable
private fun PreviewActionButton(
    text: String,
    enabled: Boolean,
    primaryColor: Color,
    whiteColor: Color,
    onClick: () -> Unit
) {
    Text(
        text = text,
        modifier = Modifier
            .padding(end = 20.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(primaryColor)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 4.dp),
        color = whiteColor,
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = displayService.getFontSize(16f).sp
    )
}

/**
 * Wraps a WebView in AndroidView. The factory creates and configures the view once, and the update
 * block runs on recomposition to refresh the background and reload only when the URL differs from
 * the one the view reports. onWebViewReady is called from both, so the caller always holds the
 * live instance.
 */
@Composable
private fun FapiaoPreviewWebView(
    url: String,
    backgroundColor: androidx.compose.ui.graphics.Color,
    onWebViewReady: (WebView) -> Unit,
    onPageFinished: (WebView) -> Unit,
    modifier: Modifier = Modifier
) {
    AndroidView(
        modifier = modifier.background(backgroundColor),
        factory = { context ->
            WebView(context).apply {
                // Fills the AndroidView, so the page gets the whole preview area.
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                setBackgroundColor(backgroundColor.toArgb())
                // JavaScript must be on, since both render scripts run through evaluateJavascript.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.cacheMode = WebSettings.LOAD_DEFAULT
                // Wide viewport with overview mode scales the page to the view width. Pinch zoom
                // stays available, but the on-screen zoom buttons are hidden.
                settings.useWideViewPort = true
                settings.loadWithOverviewMode = true
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                settings.allowFileAccess = true
                webViewClient = object : WebViewClient() {
                    // Forwards only when the view is non-null, because the callback takes a
                    // non-null WebView.
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        if (view != null) {
                            onPageFinished.invoke(view)
                        }
                    }
                }
                // The client is attached before loading, so the first finished page already
                // reaches onPageFinished.
                loadUrl(url)
                onWebViewReady(this)
            }
        },
        update = { webView ->
            webView.setBackgroundColor(backgroundColor.toArgb())
            if (webView.url != url) {
                webView.loadUrl(url)
            }
            onWebViewReady(webView)
        }
    )
}

/**
 * Posts the invoice id to the pre-issue endpoint on the IO dispatcher and returns the invoice row.
 * It returns null when the code is not 200, when "data" is missing or not map-like, or when the
 * call throws.
 */
private suspend fun fetchPreFapiao(fapiaoId: Long): Map<String, Any?>? {
    return try {
        val response = withContext(Dispatchers.IO) {
            httpManager.post<Map<String, Any?>>(PRE_FAPIAO_API, mapOf("id" to fapiaoId))
        }
        if (response.responseCode() != 200) {
            return null
        }
        val data = response["data"].asMap() ?: return null
        // The row may be wrapped in one more "data" level
        data["data"].asMap() ?: data
    } catch (e: CancellationException) {
        // Rethrown so that a cancelled LaunchedEffect stops instead of being treated as a failed
        // fetch.
        throw e
    } catch (e: Throwable) {
        previewLogger.warn("$LOG_TAG preFapiao error: ${e.message.orEmpty()}")
        null
    }
}

// Script that fills the local invoice template with the given row
private fun buildRenderJs(row: Map<String, Any?>, fapiaoType: Int, isEcar: Boolean): String {
    // JSONObject turns the map, including nested maps and lists, into JSON text, which is spliced
    // into the script as a JavaScript object literal.
    val json = JSONObject(row).toString()
    // The script first silences page errors and defines helpers. V turns null or undefined into an
    // empty string, S sets the text of every element with a class, A appends a value row to an
    // element by id, G formats today with two-digit month and day (month 3, day 7 give 03 and 07),
    // and D sets display. It then shows the blocks for the template type and fills the fields.
    // Type 3 is rendered by the type 2 branch. For type 0 the buyer fields are filled from the
    // seller data and the seller fields from the buyer data.
    return """
        (function(){
          window.onerror=function(){return true;};
          var fp=$json;
          var type=${if (fapiaoType == 3) 2 else fapiaoType};
          var ecar=${if (isEcar) 1 else 0};
          function V(v){return v===undefined||v===null?'':String(v);}
          function S(c,v){var ls=document.getElementsByClassName(c);for(var n=0;n<ls.length;n++){ls[n].textContent=V(v);}}
          function A(c,v){var d=document.getElementById(c);if(!d){return;}var l=document.createElement('div');l.textContent=V(v);l.className='f2-row-val';d.appendChild(l);}
          function G(){var d=new Date();var y=d.getFullYear();var m=d.getMonth()+1;var da=d.getDate();if(m<10)m='0'+m;if(da<10)da='0'+da;return y+'-'+m+'-'+da;}
          function D(id,show){var d=document.getElementById(id);if(d)d.style.display=show;}
          var style=document.createElement('style');
          style.innerHTML='html,body{margin:0;padding:0;min-width:680px;overflow-x:auto}.body{margin-left:auto!important;margin-right:auto!important;border:0!important}';
          document.head.appendChild(style);
          var m='12px 0';
          if(type===0||type===1){
            D('t1','block');m='13.2px 0';
            if(ecar===1){
              D('c1','none');D('c2','none');D('c3','none');D('c4','none');
              D('bz','none');D('dw','none');D('ebz','inline-flex');
              D('yhl1','none');D('yhl2','inline-flex');D('header','none');
            }
          }else if(type===2){D('t2','block');m='14px 0';}
          var side=document.getElementById('left');
          var cs=side?side.children:[];
          for(var i=0;i<cs.length;i++)cs[i].style.margin=m;
          side=document.getElementById('right');
          cs=side?side.children:[];
          for(var j=0;j<cs.length;j++)cs[j].style.margin=m;
          S('iMNo',fp.machineNo);S('iCode',fp.iCode);S('iNo',fp.iNo);S('iDate',G());S('iCheck',fp.checkCode);
          if(Number(fp.originalId||0)>0)D('xxfs','block');
          if(type===2){
            if(V(fp.iType)==='004')S('iType','增值税专用发票');
            else if(V(fp.iType)==='007')S('iType','增值税普通发票');
            else if(V(fp.iType)==='026')S('iType','增值税电子发票');
            else if(V(fp.iType)==='028')S('iType','增值税电子专用发票');
          }else if(type===1){S('iType','二手车销售统一发票');}
          else{S('iType','二手车收购统一发票');}
          S('controlCode',fp.controlCode);
          if(type===0||type===1){
            if(V(fp.qrcode)!==''){D('qr1','block');document.getElementById('qr1').src='data:image/png;base64,'+V(fp.qrcode);}
            S('jdCode',fp.iCode);S('jdNo',fp.iNo);S('jdMNo',fp.machineNo);
            if(type===0){
              if(V(fp.qrcode)!=='')D('fxkj','block');
              S('bName',fp.sName);S('bTaxno',fp.sTaxno||fp.bIdcard);S('bAddress',fp.sAddress);S('bPhone',fp.sPhone);
              S('sName',fp.bName);S('sTaxno',fp.bTaxno||fp.bIdcard);S('sAddress',fp.bAddress);S('sPhone',fp.bPhone);
            }else{
              S('bName',fp.bName);S('bTaxno',fp.bTaxno||fp.bIdcard);S('bAddress',fp.bAddress);S('bPhone',fp.bPhone);
              S('sName',fp.sName);S('sTaxno',fp.sTaxno);S('sAddress',fp.sAddress);S('sPhone',fp.sPhone);
            }
            S('carNum',fp.carNum);S('vin',fp.vin);S('regNum',fp.regNum);S('brandModel',fp.brandModel);
            S('carType',fp.carType);S('carOffice',fp.carOffice);S('upperPrice',fp.upperPrice);S('lowerPrice','￥'+V(fp.lowerPrice));
            if(V(fp.makeType)==='03'){
              S('scName',fp.sName);S('scTaxno',fp.sTaxno);S('scAddress',fp.sAddress);S('scPhone',fp.sPhone);S('scBank',fp.sAccount);
            }else{
              S('jyName',fp.sName);S('jyTaxno',fp.sTaxno);S('jyAddress',fp.sAddress);S('jyPhone',fp.sPhone);S('jyBank',fp.sAccount);
            }
          }else if(type===2){
            if(V(fp.qrcode)!==''){D('qr2','block');document.getElementById('qr2').src='data:image/png;base64,'+V(fp.qrcode);}
            S('bName',fp.bName);S('bTaxno',fp.bTaxno||fp.bIdcard);S('bAddress',V(fp.bAddress)+' '+V(fp.bPhone));S('bBank',fp.bBank);
            S('sprice',fp.isTax?'单价(含税)':'单价(不含税)');S('samount',fp.isTax?'金额(含税)':'金额(不含税)');
            var goodsIds=['goodsNo','goodsName','goodsPrice','raxRate','taxPrice'];
            for(var x=0;x<goodsIds.length;x++){var goodsEl=document.getElementById(goodsIds[x]);if(goodsEl)goodsEl.innerHTML='';}
            var goods=Array.isArray(fp.goods)?fp.goods:[];
            for(var g=0;g<goods.length;g++){
              A('goodsNo',g+1);A('goodsName',goods[g].goodsName);A('goodsPrice',goods[g].goodsPrice);
              A('raxRate',goods[g].raxRatePer);A('taxPrice',goods[g].taxPrice);
            }
            S('price','￥'+V(fp.price));S('allTaxPrice','￥'+V(fp.allTaxPrice));
            S('upperPrice',fp.upperPrice);S('lowerPrice','￥'+V(fp.lowerPrice));
            S('sName',fp.sName);S('sTaxno',fp.sTaxno);S('sAddress',V(fp.sAddress)+' '+V(fp.sPhone));S('sAccount',fp.sAccount);
          }
          S('comment',fp.comment);S('maker',fp.makeName||fp.maker);
          var pdf=document.getElementById('pdf');if(pdf)pdf.style.border='0';
          return 'ok';
        })();
    """.trimIndent()
}

/**
 * Suspends until evaluateJavascript delivers the JSON-encoded result, and resumes with an empty
 * string when that result is null. The isActive check ignores a result that arrives after the
 * coroutine was cancelled.
 */
private suspend fun WebView.evaluateJavascriptAwait(script: String): String =
    suspendCancellableCoroutine { continuation ->
        evaluateJavascript(script) { value ->
            if (continuation.isActive) {
                continuation.resume(value ?: "")
            }
        }
    }

/**
 * Runs after the render script. It sets a grey page background and a 680px minimum body width,
 * centers the paper without a border, and scrolls back to the top, so the preview starts at its
 * top-left even when no data script ran.
 */
private suspend fun WebView.prepareCompleteInvoicePreview() {
    evaluateJavascriptAwait(
        """
        (function(){
          var paper=document.getElementById('pdf');
          document.documentElement.style.background='#f0f0f0';
          document.body.style.background='#f0f0f0';
          document.body.style.minWidth='680px';
          document.body.style.overflow='auto';
          if(paper){
            paper.style.marginLeft='auto';
            paper.style.marginRight='auto';
            paper.style.border='0';
          }
          window.scrollTo(0,0);
          return 'ok';
        })();
        """.trimIndent()
    )
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity, and returns
 * null as soon as a context is not a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var context: Context = this
    while (true) {
        if (context is Activity) return context
        if (context !is ContextWrapper) return null
        context = context.baseContext
    }
}

/**
 * "param" is tried before "data", and either one may be a map, a JSONObject or JSON text. If
 * neither yields a map, the params themselves are used.
 */
private fun Map<String, Any?>.toPreviewInitialState(): PreviewInitialState {
    // Page params may arrive wrapped in "param" or "data"
    val source = this["param"].asMap() ?: this["data"].asMap() ?: this
    // Each part reads its own sub-map. A missing or unparseable part becomes null, and the
    // converters below turn it into default values.
    return PreviewInitialState(
        source["book"].asMap().toPreviewBookInfo(),
        source["bill"].asMap().toPreviewBillInfo(),
        source["fapiao"].asMap().toPreviewFapiaoInfo(),
        source["isEcar"].asBoolean()
    )
}

private fun Map<String, Any?>?.toPreviewBookInfo(): PreviewBookInfo {
    val source = this ?: emptyMap()
    // Example: {"bookId": 5, "id": 9} gives bookId 9, because value prefers the alias key whenever
    // it exists.
    return PreviewBookInfo(
        source.value("bookId", "id").asLong(),
        source.value("printFp", "isPrintFp").asBoolean(),
        source
    )
}

/**
 * As with the book, "id" wins over "billId" when both are present, and a null map gives bill id 0.
 */
private fun Map<String, Any?>?.toPreviewBillInfo(): PreviewBillInfo {
    val source = this ?: emptyMap()
    return PreviewBillInfo(
        source.value("billId", "id").asLong(),
        source
    )
}

/**
 * Each field is read by its own key only. The whole source map is kept as raw and sent back in
 * full by onMake.
 */
private fun Map<String, Any?>?.toPreviewFapiaoInfo(): PreviewFapiaoInfo {
    val source = this ?: emptyMap()
    return PreviewFapiaoInfo(
        source.value("id").asLong(),
        source.value("type").asInt(),
        source.value("invoiceType").asString(),
        source.value("iType").asString(),
        source.value("iNo").asString(),
        source.value("controlCode").asString(),
        source.value("invoice").asString(),
        source.value("pdf").asString(),
        source.value("isInvalid").asBoolean(),
        source
    )
}

/**
 * "status" wins over "code" when both exist, so {"code": 500, "status": 200} gives 200. A missing
 * or non-numeric value gives 0, which every caller treats as failure.
 */
private fun Map<String, Any?>.responseCode(): Int = value("code", "status").asInt()

private fun Map<String, Any?>.responseMessage(defaultValue: String): String {
    val message = value("msg", "message").asString(defaultValue)
    // A message that is present but blank also falls back: {"msg": " "} gives the default text,
    // and so does a null "message".
    return if (message.isNotBlank()) message else defaultValue
}

// Reads alias when present, otherwise primary
private fun Map<String, Any?>.value(primary: String, alias: String? = null): Any? {
    // containsKey is checked rather than the value, so an alias key holding null still hides the
    // primary: {"bookId": 5, "id": null} reads null and the book id becomes 0.
    if (alias != null && containsKey(alias)) {
        return this[alias]
    }
    return this[primary]
}

private fun Any?.asMap(): Map<String, Any?>? {
    // JSONObject.NULL counts as null. A Map gets its keys turned into strings in a new map, a
    // JSONObject is converted recursively, and a String is parsed as JSON, giving null when it is
    // not a JSON object.
    if (this == null || this == JSONObject.NULL) return null
    return when (this) {
        is Map<*, *> -> entries.associate { (key, item) -> key.toString() to item }
        is JSONObject -> toMap()
        is String -> runCatching { JSONObject(this).toMap() }.getOrNull()
        else -> null
    }
}

/**
 * Null and JSONObject.NULL give the default. Every other value, including maps and lists, goes
 * through toString.
 */
private fun Any?.asString(defaultValue: String = ""): String {
    if (this == null || this == JSONObject.NULL) return defaultValue
    return when (this) {
        is String -> this
        is Number -> toString()
        is Boolean -> toString()
        else -> toString()
    }
}

/**
 * Numbers are truncated, so 4.9 gives 4. Strings are trimmed first, so " 42 " gives 42, while
 * "4.5" gives the default. true gives 1, and JSONObject.NULL falls through to the default.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long = when (this) {
    is Number -> toLong()
    is String -> trim().toLongOrNull() ?: defaultValue
    is Boolean -> if (this) 1L else 0L
    else -> defaultValue
}

/**
 * Same rules as asLong, but for Int: a Long is narrowed by toInt, and "12 " gives 12.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int = when (this) {
    is Number -> toInt()
    is String -> trim().toIntOrNull() ?: defaultValue
    is Boolean -> if (this) 1 else 0
    else -> defaultValue
}

/**
 * Any nonzero number is true, but among strings only "1", "true" and "yes" are, ignoring case and
 * surrounding spaces. So 2 gives true while "2" gives false. A string never uses the default;
 * other types, including null, do.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean = when (this) {
    is Boolean -> this
    is Number -> toInt() != 0
    is String -> {
        val text = trim().lowercase()
        text == "1" || text == "true" || text == "yes"
    }
    else -> defaultValue
}

private fun JSONObject.toMap(): Map<String, Any?> {
    val map = LinkedHashMap<String, Any?>()
    val keys = keys()
    while (keys.hasNext()) {
        val key = keys.next()
        // opt returns JSONObject.NULL for a JSON null, which becomes Kotlin null. Nested objects
        // and arrays are converted recursively, and LinkedHashMap keeps the order in which the key
        // iterator returned the keys.
        map[key] = when (val item = opt(key)) {
            JSONObject.NULL -> null
            is JSONObject -> item.toMap()
            is JSONArray -> item.toList()
            else -> item
        }
    }
    return map
}

/**
 * Converts each element the same way toMap does, so a nested structure comes out entirely as
 * Kotlin maps and lists.
 */
private fun JSONArray.toList(): List<Any?> = buildList {
    for (i in 0 until length()) {
        add(
            when (val item = opt(i)) {
                JSONObject.NULL -> null
                is JSONObject -> item.toMap()
                is JSONArray -> item.toList()
                else -> item
            }
        )
    }
}

/**
 * Uses form encoding, so a space becomes "+" rather than "%20".
 */
internal fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

/**
 * Shared by all warnings and the info line, each of which also starts its message with LOG_TAG.
 */
private val previewLogger = Logger("FapiaoPreview")

private const val LOG_TAG = "[FapiaoPreview]"
/**
 * These relative endpoint paths are passed to httpManager.post, and each reply is checked with
 * responseCode.
 */
private const val GET_DEVICE_STATUS_API = "book/fapiao/getDeviceStatus"
private const val MAKE_FAPIAO_API = "book/fapiao/makeFapiao"
private const val PRE_FAPIAO_API = "book/fapiao/preFapiao"
private const val PRINT_FAPIAO_API = "book/fapiao/printFapiao"
private const val RAW_FAPIAO_URL = "file:///android_asset/hybrid/html/fapiao.html"
private const val PDF_VIEWER_PREFIX = "https://www.invoice-viewer.example/pdf/pdf.html?url="
