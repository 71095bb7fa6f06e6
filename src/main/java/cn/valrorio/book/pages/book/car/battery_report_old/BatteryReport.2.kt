package cn.valrorio.book.pages.book.car.battery_report_old

import android.webkit.WebView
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BookCarBatteryReportOldBatteryReportPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> }
) {
    val currentOnBack by rememberUpdatedState(onBack)
    val currentOnNavigate by rememberUpdatedState(onNavigate)
    val coroutineScope = rememberCoroutineScope()

    val darkMode = displayService.isDarkMode().collectAsState()

    val routeState = remember(params) { params.toBatteryReportRouteState() }
    val pageCacheKey = remember(routeState) { pageCacheKey(routeState) }
    val reportImageUploadKey = remember(pageCacheKey) { "battery-report-old:$pageCacheKey" }
    val uploadState = ReliableImageUploadCoordinator.items(reportImageUploadKey)
    // 组件重建后恢复的页面快照。
    val cachedState = remember(pageCacheKey) { BatteryReportPageStateCache.take(pageCacheKey) }


    val initialized = remember(pageCacheKey) { mutableStateOf(cachedState != null) }

    val currentRouteState = remember(pageCacheKey) { mutableStateOf(cachedState?.routeState ?: BatteryReportRouteState()) }

    val pageAuth = remember(pageCacheKey) { mutableStateOf(cachedState?.overviewAuth ?: true) }

    val selectedTab = remember(pageCacheKey) { mutableIntStateOf(cachedState?.currentTab ?: 0) }

    val serviceReport = remember(pageCacheKey) { mutableStateOf(cachedState?.reportData ?: BatteryReportData()) }

    val detectLink = remember(pageCacheKey) { mutableStateOf(cachedState?.link ?: "") }

    val pdfLink = remember(pageCacheKey) { mutableStateOf(cachedState?.pdfUrl ?: "") }

    val serviceImages = remember(pageCacheKey) { mutableStateOf(cachedState?.imgList ?: emptyList<String>()) }

    val formInitialized = remember(pageCacheKey) { mutableStateOf(cachedState?.formInitialized ?: false) }

    // 表单就绪后把上传成功的图片追加到报告图片（最多 30 张），并释放对应的上传记录。
    LaunchedEffect(reportImageUploadKey, uploadState, formInitialized.value) {
        if (!formInitialized.value) return@LaunchedEffect
        val finishedUploads = uploadState.filter { it.success }
        val uploadedUrls = finishedUploads.map { it.url }
        val newUrls = uploadedUrls.filter { !serviceImages.value.contains(it) }
        if (newUrls.isNotEmpty()) {
            serviceImages.value = (serviceImages.value + newUrls).take(30)
        }
        finishedUploads.forEach { upload ->
            ReliableImageUploadCoordinator.consume(reportImageUploadKey, upload.uploadId)
        }
    }

    val isBackPressConfirming = remember(pageCacheKey) { mutableStateOf(cachedState?.isSave ?: false) }

    val dataChanged = remember(pageCacheKey) { mutableStateOf(cachedState?.isModify ?: false) }

    val shareItems = remember(pageCacheKey) { mutableStateOf(cachedState?.shareItems ?: defaultShareItems()) }
    val shareSelectorConfirmed = remember(pageCacheKey) { mutableStateOf(cachedState?.shareSelectorConfirmed ?: false) }
    val shareSelectorCallbackId = remember(pageCacheKey) { mutableStateOf(cachedState?.shareSelectorCallbackId ?: "") }
    val pendingShareId = remember { mutableStateOf("") }
    val previewWebView = remember { mutableStateOf<WebView?>(null) }

    // 分享选择返回后继续分享；该回调会引用自身，所以先声明再赋值。
    lateinit var continueShareAfterSelector: () -> Unit
    continueShareAfterSelector = {
        shareReport()
    }

    // 从快照恢复时读取分享选择器的返回结果。
    LaunchedEffect(cachedState?.shareSelectorCallbackId) {
        val callbackId = cachedState?.shareSelectorCallbackId ?: ""
        if (callbackId.isBlank()) return@LaunchedEffect
        val selectorResult = EventUtil.consumeSticky(callbackId)
        shareSelectorCallbackId.value = ""
        if (selectorResult != null) {
            shareItems.value = selectorResult.asStringList().ifEmpty { defaultShareItems() }
            shareSelectorConfirmed.value = true
            continueShareAfterSelector()
        }
    }


    // 首次进入时初始化路由状态、访问权限和报告数据；权限读取失败时按有权限处理。
    LaunchedEffect(params) {
        if (initialized.value) return@LaunchedEffect
        initialized.value = true
        currentRouteState.value = routeState
        val pageAccess = runCatching { withContext(Dispatchers.IO) { routeState.batteryReport.toBatteryReportOverviewAuth() } }.getOrDefault(true)
        pageAuth.value = pageAccess
        initFromBatteryReportData(routeState.batteryReport)
        formInitialized.value = true
    }

    DisposableEffect(Unit) {
        onDispose {
            if (shareSelectorCallbackId.value.isNotBlank()) {
                EventUtil.consumeSticky(shareSelectorCallbackId.value)
            }
            if (pendingShareId.value.isNotBlank()) {
                EventUtil.consumeSticky(pendingShareId.value)
            }
            previewWebView.value = null
        }
    }

    val hasUnsavedChanges = rememberHasUnsavedChanges(
        listOf(serviceReport.value, serviceImages.value),
        formInitialized.value,
        currentRouteState.value
    )
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-battery-report-old"),
        enabled = hasUnsavedChanges,
        message = "电池报告编辑中"
    )

    Box(modifier = modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            NavBar(
                title = "电池报告",
                onBack = { finishPage() },
                rightContent = {
                    Text(
                        "保存",
                        color = colorResource(R.color.color_C40000),
                        fontSize = displayService.getFontSize(14f).sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier
                            .clickable { saveReport() }
                            .padding(12.dp, 8.dp)
                    )
                },
                hasUnsavedChanges = hasUnsavedChanges,
                onSave = { saveReport() }
            )

            if (showPreviewMode()) {
                BatteryReportPreview(
                    reportData = serviceReport.value,
                    pdfUrl = linkPath(),
                    uploadedImages = serviceImages.value,
                    isDarkMode = darkMode.value,
                    onWebViewCreated = { previewWebView.value = it },
                    onPreviewImageClick = ::previewImage,
                    modifier = Modifier.weight(1f)
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_F0F0F0)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // 车系标题。
                    if (currentRouteState.value.carSystem.isNotBlank()) {
                        Text(
                            text = currentRouteState.value.carSystem,
                            modifier = Modifier.fillMaxWidth(0.987f).padding(start = 5.dp, top = 2.5.dp, bottom = 2.5.dp),
                            color = colorResource(R.color.color_C40000),
                            fontSize = displayService.getFontSize(14f).sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    // 顶部图片、PDF、链接 tab。
                    BatteryReportTabs(
                        selectedTab = selectedTab.value,
                        onTabSelected = { selectedTab.value = it }
                    )

                    Column(
                        modifier = Modifier.fillMaxWidth().weight(1f).background(colorResource(R.color.color_FFFFFF)),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // 编辑区
                        when (selectedTab.value) {
                            0 -> BatteryReportImageEditor(
                                images = serviceImages.value,
                                uploadFailures = uploadState.filter { !it.success },
                                onPreviewImage = ::previewImage,
                                onDeleteImage = ::deleteImage,
                                onChooseImages = ::chooseImages,
                                onRetryImage = ::retryImage,
                                modifier = Modifier.weight(1f)
                            )

                            1 -> BatteryReportPdfEditor(
                                pdfUrl = pdfLink.value,
                                onUploadPdf = ::uploadPdf,
                                onDeletePdf = ::deletePdf,
                                modifier = Modifier.weight(1f)
                            )

                            else -> BatteryReportLinkEditor(
                                detectLink = detectLink.value,
                                onPasteLink = { pasteLink() },
                                modifier = Modifier.weight(1f)
                            )
                        }
                    }
                }
            }
            // 非预览模式下显示底部保存栏。
            if (!showPreviewMode()) {
                BatteryReportBottomBar(
                    showSingleSave = showSingleSaveButton(),
                    onSingleSaveClick = {
                        if (showSingleSaveButton() && !showPreviewMode()) {
                            isBackPressConfirming.value = true
                        }
                    },
                    onTabSaveClick = { saveReport() }
                )
            }
        }
    }
}
