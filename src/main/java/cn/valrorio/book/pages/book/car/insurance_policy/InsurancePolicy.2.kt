package cn.valrorio.book.pages.book.car.insurance_policy

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import cn.valrorio.book.R
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun BookCarInsurancePolicyInsurancePolicyPage(
    params: Map<String, Any> = emptyMap(),
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>) -> Unit = { _, _ -> },
) {
    val requestScope = rememberCoroutineScope()
    val latestOnBack = rememberUpdatedState(onBack)
    val latestOnNavigate = rememberUpdatedState(onNavigate)
    val isDarkMode by getDisplayService().isDarkMode().collectAsState()
    val routeState = remember(params) { params.toInsurancePolicyRouteState() }
    val pageKey = remember(routeState) { routeState.pageCacheKey() }
    val imageUploadKey = remember(pageKey) { "insurance-policy:$pageKey" }
    val imageUploads = ReliableImageUploadCoordinator.items(imageUploadKey)
    val snapshot = remember(pageKey) { InsurancePolicyPageStateCache.take(pageKey) }
    val editorState = remember(pageKey) {
        snapshot?.editorState ?: routeState.insurancePolicy.toInitialEditorState()
    }
    val overviewAuthorized = remember(pageKey) {
        mutableStateOf(
            if (snapshot != null) {
                snapshot.overviewAuthStore
            } else if (routeState.hasOverviewAuthOverride) {
                routeState.overviewAuthOverride
            } else {
                true
            }
        )
    }

    val currentTab = remember(pageKey) { mutableIntStateOf(editorState.currentTab) }
    val policyData = remember(pageKey) { mutableStateOf(editorState.policyData) }
    val link = remember(pageKey) { mutableStateOf(editorState.link) }
    val pdfUrl = remember(pageKey) { mutableStateOf(editorState.pdfUrl) }
    val imgList = remember(pageKey) { mutableStateOf(editorState.imgList) }
    // Appends finished uploads to the image list (at most 5) and consumes them.
    LaunchedEffect(imageUploadKey, imageUploads) {
        val confirmedUrls = imageUploads.filter { it.success }.map(CoordinatedImageUpload::url)
        val newUrls = confirmedUrls.filterNot(imgList.value::contains)
        if (newUrls.isNotEmpty()) {
            imgList.value = (imgList.value + newUrls).take(5)
        }
        imageUploads.filter { it.success }.forEach {
            ReliableImageUploadCoordinator.consume(imageUploadKey, it.uploadId)
        }
    }
    val showLink = remember(pageKey) { mutableStateOf(editorState.showLink) }
    val isSave = remember(pageKey) { mutableStateOf(editorState.isSave) }
    val isModify = remember(pageKey) { mutableStateOf(editorState.isModify) }
    val isSaving = remember(pageKey) { mutableStateOf(false) }
    val pendingWebAction = remember { mutableStateOf<Any?>(null) }

    LaunchedEffect(routeState) {
        if (snapshot != null) return@LaunchedEffect
        if (routeState.hasOverviewAuthOverride) {
            overviewAuthorized.value = routeState.overviewAuthOverride
            return@LaunchedEffect
        }
        overviewAuthorized.value = runCatching {
            withContext(Dispatchers.IO) {
                loadOverviewAuth(routeState)
            }
        }.getOrDefault(true)
    }

    DisposableEffect(Unit) {
        onDispose { pendingWebAction.value = null }
    }

    val hasUnsavedChanges = rememberHasUnsavedChanges(
        listOf(
            policyData.value,
            link.value,
            imgList.value,
            showLink.value,
        ),
        key = routeState,
    )
    PromptBlockEffect(
        owner = rememberPromptBlockOwner("car-insurance-policy"),
        blocked = hasUnsavedChanges,
        message = "保险单编辑中",
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        val editorTitle = pageTitle(routeState)
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(colorResource(R.color.color_FFFFFF)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            NavBar(
                title = editorTitle,
                onBack = { finishPage(pageKey = pageKey, latestOnBack = latestOnBack) },
                onAction = {
                    pageActions(
                        policyData = policyData,
                        isModify = isModify,
                        isSaving = isSaving,
                        routeState = routeState,
                        overviewAuthStore = overviewAuthorized,
                        currentTab = currentTab,
                        link = link,
                        pdfUrl = pdfUrl,
                        imgList = imgList,
                        isSave = isSave,
                        scope = requestScope,
                        pageKey = pageKey,
                        latestOnBack = latestOnBack,
                        showLink = showLink,
                    )
                },
                showUnsavedChangesDialog = hasUnsavedChanges,
                onSave = {
                    handleSaveTap(
                        scope = requestScope,
                        isSaving = isSaving,
                        routeState = routeState,
                        overviewAuthStore = overviewAuthorized,
                        policyData = policyData,
                        currentTab = currentTab,
                        link = link,
                        pdfUrl = pdfUrl,
                        imgList = imgList,
                        isSave = isSave,
                        pageKey = pageKey,
                        latestOnBack = latestOnBack,
                    )
                },
            )

            if (showPreviewMode(policyData = policyData, isModify = isModify, isSave = isSave)) {
                InsurancePolicyPreview(
                    name = policyData.value.name,
                    linkPath = linkPath(link = link, pdfUrl = pdfUrl),
                    imgList = imgList.value,
                    isDarkMode = isDarkMode,
                    onNestedWebViewReady = { webView: WebView -> configureWebView(pendingWebAction, webView) },
                    onPreviewImage = { index ->
                        previewImage(
                            imgList = imgList,
                            pageKey = pageKey,
                            overviewAuthStore = overviewAuthorized,
                            policyData = policyData,
                            currentTab = currentTab,
                            link = link,
                            pdfUrl = pdfUrl,
                            showLink = showLink,
                            isSave = isSave,
                            isModify = isModify,
                            latestOnNavigate = latestOnNavigate,
                            index = index,
                        )
                    },
                    modifier = Modifier.weight(1f),
                )
            } else {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .background(colorResource(R.color.color_FFFFFF)),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    InsurancePolicyTabs(
                        selectedIndex = currentTab.intValue,
                        showLink = showLink.value,
                        onTabChange = { index ->
                            switchTab(
                                currentTab = currentTab,
                                policyData = policyData,
                                tabIndex = index,
                            )
                        },
                    )

                    when (currentTab.intValue) {
                        0 -> InsurancePolicyPdfEditor(
                            pdfUrl = pdfUrl.value,
                            onUpload = {
                                uploadPdf(
                                    routeState = routeState,
                                    overviewAuthStore = overviewAuthorized,
                                    scope = requestScope,
                                    pdfUrl = pdfUrl,
                                )
                            },
                            onDelete = {
                                deletePdf(
                                    routeState = routeState,
                                    overviewAuthStore = overviewAuthorized,
                                    pdfUrl = pdfUrl,
                                )
                            },
                            modifier = Modifier.weight(1f),
                        )

                        1 -> InsurancePolicyImageEditor(
                            imgList = imgList.value,
                            failedUploads = imageUploads.filterNot { it.success },
                            onPreview = { index ->
                                previewImage(
                                    imgList = imgList,
                                    pageKey = pageKey,
                                    overviewAuthStore = overviewAuthorized,
                                    policyData = policyData,
                                    currentTab = currentTab,
                                    link = link,
                                    pdfUrl = pdfUrl,
                                    showLink = showLink,
                                    isSave = isSave,
                                    isModify = isModify,
                                    latestOnNavigate = latestOnNavigate,
                                    index = index,
                                )
                            },
                            onDelete = { index ->
                                deleteImage(
                                    routeState = routeState,
                                    overviewAuthStore = overviewAuthorized,
                                    imgList = imgList,
                                    index = index,
                                )
                            },
                            onAdd = {
                                chooseImages(
                                    imageUploads = imageUploads,
                                    routeState = routeState,
                                    overviewAuthStore = overviewAuthorized,
                                    imgList = imgList,
                                    imageUploadKey = imageUploadKey,
                                )
                            },
                            onRetry = { uploadId ->
                                retryImage(
                                    imageUploadKey = imageUploadKey,
                                    routeState = routeState,
                                    overviewAuthStore = overviewAuthorized,
                                    uploadId = uploadId,
                                )
                            },
                            modifier = Modifier.weight(1f),
                        )

                        else -> InsurancePolicyLinkEditor(
                            link = link.value,
                            type = routeState.type,
                            onPasteLink = {
                                pasteLink(
                                    routeState = routeState,
                                    overviewAuthStore = overviewAuthorized,
                                    link = link,
                                    showLink = showLink,
                                    currentTab = currentTab,
                                    policyData = policyData,
                                )
                            },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }

            if (!showPreviewMode(policyData = policyData, isModify = isModify, isSave = isSave)) {
                InsurancePolicyBottomBar(
                    isModify = isModify.value,
                    onCancel = {
                        onCancelTap(
                            isSave = isSave,
                            isModify = isModify,
                            policyData = policyData,
                            imgList = imgList,
                            link = link,
                            pdfUrl = pdfUrl,
                            currentTab = currentTab,
                            showLink = showLink,
                        )
                    },
                    onSave = {
                        handleSaveTap(
                            scope = requestScope,
                            isSaving = isSaving,
                            routeState = routeState,
                            overviewAuthStore = overviewAuthorized,
                            policyData = policyData,
                            currentTab = currentTab,
                            link = link,
                            pdfUrl = pdfUrl,
                            imgList = imgList,
                            isSave = isSave,
                            pageKey = pageKey,
                            latestOnBack = latestOnBack,
                        )
                    },
                )
            }
        }
    }
}
