package cn.valrorio.book.pages.book.car.claim_settlement

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import cn.valrorio.book.R
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.PromptBlockEffect
import cn.valrorio.common.components.ShareDrawer
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.components.rememberHasUnsavedChanges
import cn.valrorio.common.components.rememberPromptBlockOwner
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.EventUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Claim settlement page. The editing state is restored from ClaimSettlementPageStateCache
// when coming back from a child page; otherwise the record is loaded once. Finished image
// uploads are merged into the image list, and the page shows either the preview or the
// editor, with the bottom bar and the share drawer.
@Composable
private fun ClaimSettlementScreen(
    params: Map<String, Any>,
    onBack: () -> Unit,
    onNavigate: (String, Map<String, Any>) -> Unit
) {
    val scope = rememberCoroutineScope()
    val isDarkMode by displayService.isDarkMode.collectAsState()
    val controller = remember { ShareDrawerController() }
    val pageParams = remember(params) { toClaimSettlementPageParams(params) }
    val pageKey = remember(pageParams) { pageCacheKey(pageParams) }
    val imageUploadNamespace = remember(pageKey) { "claim-settlement:$pageKey" }
    val uploads = ReliableImageUploadCoordinator.items(imageUploadNamespace)
    val snapshot = remember(pageKey) { ClaimSettlementPageStateCache.take(pageKey) }

    val colorF0  = colorResource(R.color.color_F0F0F0)
    val colorFFF = colorResource(R.color.color_FFFFFF)
    val color000 = colorResource(R.color.color_000000)
    val color8B8 = colorResource(R.color.color_8B8B8B)
    val color333 = colorResource(R.color.color_333333)
    val colorDCD = colorResource(R.color.color_DCDCDC)
    val colorF0Line = colorResource(R.color.color_F0F0F0)

    // Without a snapshot, the editor opens on tab 1.
    var currentTab by remember(pageKey) { mutableIntStateOf(snapshot?.currentTab ?: 1) }
    var claimSettlement by remember(pageKey) {
        mutableStateOf(snapshot?.claimSettlement ?: pageParams.claimSettlement)
    }
    var link by remember(pageKey) { mutableStateOf(snapshot?.link.orEmpty()) }
    var pdfUrl by remember(pageKey) { mutableStateOf(snapshot?.pdfUrl.orEmpty()) }
    var imgList by remember(pageKey) { mutableStateOf(snapshot?.imgList.orEmpty()) }
    var formInitialized by remember(pageKey) {
        mutableStateOf(snapshot?.formInitialized ?: false)
    }

    // Move finished uploads into the image list (at most 30 images) and release them.
    LaunchedEffect(imageUploadNamespace, uploads, formInitialized) {
        // Uploads are merged only after the record has loaded or been restored, because loading
        // replaces imgList and would drop images merged earlier.
        if (!formInitialized) return@LaunchedEffect
        val successUploads = uploads.filter { it.success }
        val successUrls = successUploads.map { it.url }
        // Skipping URLs already in the list keeps a repeated upload result from adding a
        // duplicate.
        val newUrls = successUrls.filter { it !in imgList }
        if (newUrls.isNotEmpty()) {
            // The list is capped at 30. For example, 28 images plus 4 new URLs keeps 30 and drops
            // the last 2 new ones.
            imgList = (imgList + newUrls).take(30)
        }
        // Every successful upload is consumed, including ones already listed or cut by the cap, so
        // the effect does not see them again.
        successUploads.forEach {
            ReliableImageUploadCoordinator.consume(imageUploadNamespace, it.uploadId)
        }
    }

    var isSave by remember(pageKey) { mutableStateOf(snapshot?.isSave ?: false) }
    var isModify by remember(pageKey) { mutableStateOf(snapshot?.isModify ?: false) }
    var previewWebView by remember { mutableStateOf<WebView?>(null) }
    var shareItems by remember(pageKey) {
        mutableStateOf(snapshot?.shareItems ?: defaultShareItems())
    }
    var shareSelectorCallbackId by remember(pageKey) {
        mutableStateOf(snapshot?.shareSelectorCallbackId.orEmpty())
    }
    var shareSelectorConfirmed by remember(pageKey) {
        mutableStateOf(snapshot?.shareSelectorConfirmed ?: false)
    }
    // Editing is allowed until the load effect resolves the real value.
    var overviewAuth by remember(pageKey) { mutableStateOf(snapshot?.overviewAuth ?: true) }

    fun initFromClaimSettlementData(data: ClaimSettlementData?) {
        val d = data ?: return
        claimSettlement = initClaimSettlementFromData(d)
        imgList = d.imgList
        link = d.link
        pdfUrl = d.pdfUrl
    }

    fun finishPage() {
        // Clearing the cached snapshot on exit keeps a later visit from restoring stale edits.
        ClaimSettlementPageStateCache.take(pageKey)
        onBack()
    }

    // A PDF takes precedence over the link when both are set.
    fun linkPath(): String = pdfUrl.ifBlank { link }

    // The preview is shown only for a saved record that is not being modified. Otherwise the
    // editor and bottom bar are shown.
    fun showPreviewMode(): Boolean = isSave && !isModify

    fun showBottomBar(): Boolean = !showPreviewMode()

    fun showSingleSaveButton(): Boolean = !isModify

    // Keeps the current editing state so it can be restored when the child page returns.
    fun navigateChild(route: String, routeParams: Map<String, Any>) {
        // The snapshot must be stored before navigating, because the page's remembered state is
        // restored from it when the child page returns.
        ClaimSettlementPageStateCache.save(
            pageKey,
            ClaimSettlementPageSnapshot(
                currentTab = currentTab,
                claimSettlement = claimSettlement,
                imgList = imgList,
                link = link,
                pdfUrl = pdfUrl,
                isSave = isSave,
                isModify = isModify,
                shareItems = shareItems,
                shareSelectorCallbackId = shareSelectorCallbackId,
                shareSelectorConfirmed = shareSelectorConfirmed,
                overviewAuth = overviewAuth,
                formInitialized = formInitialized
            )
        )
        onNavigate(route, routeParams)
    }

    fun handleSaveTap() {
        // In view mode, saving is refused before any work starts.
        if (pageParams.mode == "view") {
            cn.valrorio.common.controllers.ToastController.info("预览模式下不可保存")
            return
        }
        scope.launch {
            // The save runs on the IO dispatcher, and the result is handled back on the
            // composition scope.
            val success = withContext(Dispatchers.IO) {
                saveClaimSettlement(claimSettlement)
            }
            if (success) {
                cn.valrorio.common.controllers.ToastController.success("保存出险记录成功")
                onBack()
            } else {
                cn.valrorio.common.controllers.ToastController.error("保存出险记录失败")
            }
        }
    }

    fun retryImage(uploadId: String) {
        if (pageParams.closed || !overviewAuth) return
        ReliableImageUploadCoordinator.retry(imageUploadNamespace, uploadId)
    }

    // Without a confirmed selection the share selector page is opened first; its result
    // comes back as a sticky event under the callback id.
    fun share() {
        if (!shareSelectorConfirmed) {
            // nanoTime gives each selector request its own callback id.
            val callbackId = "claim_settlement_share_${System.nanoTime()}"
            shareSelectorCallbackId = callbackId
            navigateChild(
                "/pages/book/car/claim_settlement/share_selector",
                mapOf("selected_items" to shareItems, "callback_id" to callbackId)
            )
            return
        }
        // The flag is reset before the sheet opens, so the next share tap goes through the
        // selector again.
        shareSelectorConfirmed = false
        controller.openShareSheet()
    }

    LaunchedEffect(pageParams) {
        // A restored snapshot already holds the edits, so the record is not loaded again and the
        // edits are not overwritten.
        if (snapshot != null) return@LaunchedEffect
        // A closed record or one with a target never gets edit rights. An explicit override comes
        // next, and the lookup is used only when neither applies.
        overviewAuth = if (pageParams.closed || pageParams.hasTarget) {
            false
        } else if (pageParams.hasOverviewAuthOverride) {
            pageParams.overviewAuthOverride
        } else {
            try {
                withContext(Dispatchers.IO) {
                    resolveOverviewAuth(pageParams)
                }
            } catch (_: Throwable) {
                // If the lookup fails for any reason, editing stays allowed.
                true
            }
        }
        initFromClaimSettlementData(resolveClaimSettlementForPage(pageParams))
        shareItems = defaultShareItems()
        formInitialized = true
    }

    // This is keyed to the snapshot's callback id, so it only runs after coming back from the
    // selector page with a pending request.
    LaunchedEffect(snapshot?.shareSelectorCallbackId) {
        val callbackId = snapshot?.shareSelectorCallbackId.orEmpty()
        if (callbackId.isBlank()) return@LaunchedEffect
        val result = EventUtil.consumeSticky(callbackId)
        // The id is cleared even when no result was posted, which leaves the selection
        // unconfirmed.
        shareSelectorCallbackId = ""
        if (result != null) {
            // An empty selection falls back to the default share items.
            shareItems = asStringList(result).ifEmpty { defaultShareItems() }
            shareSelectorConfirmed = true
        }
    }

    // A confirmed selection calls share() again, which now opens the sheet.
    LaunchedEffect(shareSelectorConfirmed) {
        if (shareSelectorConfirmed) {
            share()
        }
    }

    // The preview WebView is destroyed when the screen leaves composition, so it does not outlive
    // the page.
    DisposableEffect(Unit) {
        onDispose {
            previewWebView?.destroy()
            previewWebView = null
        }
    }

    val unsaved = rememberHasUnsavedChanges(
        listOf(claimSettlement, imgList),
        formInitialized,
        pageParams
    )
    PromptBlockEffect(
        rememberPromptBlockOwner("car-claim-settlement"),
        unsaved,
        "出险记录编辑中"
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (showPreviewMode()) colorFFF else colorF0)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            NavBar(
                title = "出险记录",
                showDivider = false,
                backgroundColor = colorFFF,
                titleColor = color000,
                iconColor = color000,
                onBack = ::finishPage,
                rightContent = {
                    if (showPreviewMode()) {
                        BasicText(
                            "分享",
                            Modifier.clickable { share() },
                            TextStyle(color = color333)
                        )
                    }
                },
                hasUnsavedChanges = unsaved,
                onSave = ::handleSaveTap
            )
            if (showPreviewMode()) {
                ClaimSettlementPreviewContent(
                    claimSettlement.name,
                    linkPath(),
                    imgList,
                    isDarkMode,
                    { webView -> previewWebView = webView },
                    { url ->
                        navigateChild(
                            "/pages/common/image_preview",
                            mapOf("urls" to imgList, "current" to url)
                        )
                    },
                    Modifier.fillMaxWidth().weight(1f)
                )
            } else {
                val failedUploads = uploads.filter { !it.success }
                ClaimSettlementEditorContent(
                    pageParams,
                    true,
                    currentTab,
                    imgList,
                    failedUploads,
                    pdfUrl,
                    link,
                    colorFFF,
                    color000,
                    color8B8,
                    colorDCD,
                    colorF0Line,
                    { tab -> currentTab = tab },
                    ::navigateChild,
                    ::finishPage,
                    { url ->
                        navigateChild(
                            "/pages/common/image_preview",
                            mapOf("urls" to imgList, "current" to url)
                        )
                    },
                    { index ->
                        if (!pageParams.closed && overviewAuth) {
                            // The image is removed by position, so only that entry goes even if
                            // the same URL appears elsewhere.
                            imgList = imgList.filterIndexed { i, _ -> i != index }
                        }
                    },
                    {
                        if (!pageParams.closed && overviewAuth) {
                            ReliableImageUploadCoordinator.pickAndUpload(
                                imageUploadNamespace,
                                30 - imgList.size - uploads.size
                            )
                        }
                    },
                    ::retryImage,
                    {
                        if (!pageParams.closed && overviewAuth) {
                            scope.launch {
                                pickAndUploadPdf()?.let { pdfUrl = it }
                            }
                        }
                    },
                    {
                        if (!pageParams.closed && overviewAuth) {
                            pdfUrl = ""
                        }
                    },
                    {
                        if (!pageParams.closed && overviewAuth) {
                            link = ""
                        }
                    },
                    Modifier.fillMaxWidth().weight(1f)
                )
            }
            if (showBottomBar()) {
                ClaimSettlementBottomBar(
                    showSingleSaveButton(),
                    colorFFF,
                    colorDCD,
                    { handleSaveTap() },
                    { isModify = false }
                )
            }
        }
        ShareDrawer(controller = controller)
    }
}
