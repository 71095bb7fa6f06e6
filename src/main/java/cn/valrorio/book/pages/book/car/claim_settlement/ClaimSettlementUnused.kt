package cn.valrorio.book.pages.book.car.claim_settlement
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cn.valrorio.core.utils.Logger
import kotlin.text.Regex
import kotlin.text.RegexOption
import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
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
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.valrorio.common.services.MessageConfig
import cn.valrorio.common.services.weChatService
import cn.valrorio.common.utils.Uni
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import cn.valrorio.common.components.ShareDrawerItem
import cn.valrorio.common.components.ShareDrawerOptions
import cn.valrorio.common.components.ShareDrawerTopSlot
import cn.valrorio.common.services.ShareContent
import cn.valrorio.common.services.SharePlatform
import cn.valrorio.common.services.ShareType
import cn.valrorio.common.services.getShareService
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.common.components.CarSystemHeader
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cn.valrorio.book.components.CoordinatedImageUploadCell
import coil.compose.AsyncImage
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebViewClient
import androidx.compose.ui.viewinterop.AndroidView
import cn.valrorio.common.utils.rememberLongImageRequest
import cn.valrorio.book.services.BillService
import cn.valrorio.book.services.getServiceRegistry
import cn.valrorio.common.services.getBookService
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

private fun shareWechat(scope: CoroutineScope, info: ClaimSettlementShareInfo, scene: Int) {
    val href = info.href.trim()
    // A blank href is rejected before any coroutine starts.
    if (href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    scope.launch {
        try {
            val config = MessageConfig(
                title = info.title,
                content = info.summary,
                thumb = info.imageUrl,
                scene = scene
            )
            val shared = weChatService.shareWeb(
                url = href,
                config = config
            )
            if (!shared) {
                Uni.showFailToast("分享失败，请稍后再试")
                return@launch
            }
            // Success is reported only after the share call returned true, and off the main
            // thread.
            withContext(Dispatchers.IO) {
                reportShareSuccess()
            }
        } catch (error: Exception) {
            logger.error("[ClaimSettlement] share wechat failed", error.message.orEmpty())
            Uni.showFailToast("分享失败，请稍后再试")
        }
    }
}

private fun doSystemShare(scope: CoroutineScope, info: ClaimSettlementShareInfo) {
    val link = info.href.trim()
    if (link.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }
    // 调用分享服务（系统分享）
    getShareService().share(
        SharePlatform.SYSTEM,
        ShareContent(
            type = ShareType.LINK,
            title = info.title,
            description = info.summary,
            url = link,
            imageUrl = info.imageUrl
        )
    )
    // The system share sheet is opened first. The follow-up call then runs on Dispatchers.IO, and
    // any failure from it is dropped without a toast or log.
    scope.launch {
        runCatching {
            withContext(Dispatchers.IO) {
                doSystemShareIo()
            }
        }
    }
}

private fun openShareDrawer(
    controller: ShareDrawerController,
    shareItems: MutableState<List<String>>,
    params: ClaimSettlementPageParams,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    pageCacheKey: String,
    currentTab: MutableIntState,
    claimSettlement: MutableState<ClaimSettlementData>,
    link: MutableState<String>,
    pdfUrl: MutableState<String>,
    imgList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    callbackIdState: MutableState<String>,
    confirmed: MutableState<Boolean>,
    overviewAuth: MutableState<Boolean>,
    formInitialized: MutableState<Boolean>,
    scope: CoroutineScope,
    info: ClaimSettlementShareInfo,
    showItems: Boolean
) {
    // The href is not trimmed here, so a whitespace-only href still opens the drawer. The copy and
    // system-share actions trim it and show the empty-link toast instead.
    if (info.href.isBlank()) {
        Uni.showToast("分享链接为空")
        return
    }

    val topSlot = if (showItems) {
        // An empty selection displays the default items. Items are joined with "、", so ["A", "B"]
        // reads "A、B".
        val selected = shareItems.value.ifEmpty { defaultShareItems() }.joinToString("、")
        // The drawer is closed before the selector opens. An empty list from the selector is
        // replaced by the default items and still marks the selection as confirmed.
        ShareDrawerTopSlot(
            title = "选择项目",
            description = selected,
            onClick = {
                controller.close()
                openShareSelectorLater(
                    currentItems = shareItems.value,
                    isXny = params.isXny,
                    callback = topSlotCallback(
                        onNavigate,
                        pageCacheKey,
                        currentTab,
                        claimSettlement,
                        link,
                        pdfUrl,
                        imgList,
                        isSave,
                        isModify,
                        shareItems,
                        callbackIdState,
                        confirmed,
                        overviewAuth,
                        formInitialized
                    ),
                    onCancel = topSlotCancel(callbackIdState),
                    onItemsChanged = { newList ->
                        shareItems.value = newList.ifEmpty { defaultShareItems() }
                        confirmed.value = true
                    },
                    onCallbackIdChanged = { callbackId ->
                        callbackIdState.value = callbackId
                    }
                )
            },
            heightDp = 280f
        )
    } else {
        // Without showItems, the drawer has no item-selection row.
        null
    }

    // The friend item passes 0 and the moments item passes 1. The work-chat item goes through the
    // system share sheet rather than shareWechat.
    controller.open(
        ShareDrawerOptions(
            topSlot = topSlot,
            items = listOf(
                ShareDrawerItem(
                    key = "wechat_friend",
                    label = "微信好友",
                    iconResId = R.drawable.wx,
                    onClick = { shareWechat(scope, info, 0) }
                ),
                ShareDrawerItem(
                    key = "wechat_moments",
                    label = "朋友圈",
                    iconResId = R.drawable.pyq,
                    onClick = { shareWechat(scope, info, 1) }
                ),
                ShareDrawerItem(
                    key = "wechat_work",
                    label = "企业微信",
                    iconResId = R.drawable.wxwork,
                    onClick = { doSystemShare(scope, info) }
                ),
                ShareDrawerItem(
                    key = "copy",
                    label = "复制链接",
                    iconResId = R.drawable.copy,
                    onClick = { copyShareLink(info.href) }
                )
            ),
            showCancel = true,
            cancelText = "取消"
        )
    )
}

private fun shareClaimSettlement(
    params: ClaimSettlementPageParams,
    scope: CoroutineScope,
    shareItems: MutableState<List<String>>,
    confirmed: MutableState<Boolean>,
    controller: ShareDrawerController,
    onNavigate: (String, Map<String, Any?>) -> Unit,
    pageCacheKey: String,
    currentTab: MutableIntState,
    claimSettlement: MutableState<ClaimSettlementData>,
    link: MutableState<String>,
    pdfUrl: MutableState<String>,
    imgList: MutableState<List<String>>,
    isSave: MutableState<Boolean>,
    isModify: MutableState<Boolean>,
    callbackIdState: MutableState<String>,
    overviewAuth: MutableState<Boolean>,
    formInitialized: MutableState<Boolean>
) {
    // A non-positive bill id returns here without any toast or loading indicator, so the user sees
    // no response.
    if (params.billId <= 0L) return
    scope.launch {
        try {
            Uni.showLoading("请稍候...")
            val response = withContext(Dispatchers.IO) { shareResponse(params, shareItems) }
            // Loading is hidden as soon as the request returns, before the status check. If the
            // request throws, this line is skipped and the catch block hides it instead.
            Uni.hideLoading()

            if (response.responseCode() != 200) {
                confirmed.value = false
                Uni.showFailToast(response["msg"].asString("分享失败"))
                return@launch
            }

            val info = response["data"].toClaimSettlementShareInfo()
            // The confirmed flag is reset on success as well. Only a later change in the item
            // selector sets it back to true.
            confirmed.value = false
            openShareDrawer(
                controller = controller,
                shareItems = shareItems,
                params = params,
                onNavigate = onNavigate,
                pageCacheKey = pageCacheKey,
                currentTab = currentTab,
                claimSettlement = claimSettlement,
                link = link,
                pdfUrl = pdfUrl,
                imgList = imgList,
                isSave = isSave,
                isModify = isModify,
                callbackIdState = callbackIdState,
                confirmed = confirmed,
                overviewAuth = overviewAuth,
                formInitialized = formInitialized,
                scope = scope,
                info = info,
                showItems = info.showItems
            )
        } catch (e: Exception) {
            // Exceptions from the request, from parsing the data or from opening the drawer all
            // end up here. If the failure came after the request returned, hideLoading runs a
            // second time.
            Uni.hideLoading()
            confirmed.value = false
            logger.error("[ClaimSettlement] share failed", e.message ?: "")
            Uni.showFailToast("网络异常，请稍后再试")
        }
    }
}

/**
 * Removes one photo after the user confirms. Nothing happens without modify permission or when the
 * index is outside the current list.
 */
private fun deleteImage(
  params: ClaimSettlementPageParams,
  permissionState: MutableState<Boolean>,
  imagesState: MutableState<List<String>>,
  index: Int,
) {
  // The permission check runs before the bounds check and the dialog, so a user without permission
  // never sees the prompt.
  if (!checkModifyPermission(params, permissionState)) {
    return
  }
  // An out-of-range index returns quietly instead of letting removeAt throw inside the confirm
  // callback.
  if (index < 0 || index >= imageList(imagesState).size) {
    return
  }
  Uni.showModal(
    content = "确定删除这张照片吗？",
    showCancel = true,
    cancelText = "取消",
    confirmText = "确定",
    success = { result ->
      if (result.confirm == true) {
        // The list is read again when the user confirms, and a copy without that index is stored.
        // The list held in imagesState is never changed in place.
        setImageList(
          imagesState,
          imageList(imagesState).toMutableList().apply { removeAt(index) },
        )
      }
    },
  )
}

/**
 * Opens the shared image preview page at the tapped photo. The page's state holders are forwarded
 * unchanged to navigateChild.
 */
private fun previewImage(
  imagesState: MutableState<List<String>>,
  navigate: (String, Map<String, Any>) -> Unit,
  pageKey: String,
  tabIndexState: MutableIntState,
  recordDataState: MutableState<ClaimSettlementData>,
  webLinkState: MutableState<String>,
  pdfLinkState: MutableState<String>,
  isSubmittedState: MutableState<Boolean>,
  canModifyState: MutableState<Boolean>,
  recognizedUrlsState: MutableState<List<String>>,
  copiedTextState: MutableState<String>,
  linkCopyHelpShownState: MutableState<Boolean>,
  isSavingState: MutableState<Boolean>,
  isSubmittedState2: MutableState<Boolean>,
  url: String,
) {
  // A blank url has nothing to preview, so no navigation happens.
  if (url.isBlank()) {
    return
  }
  // The preview is opened read-only. Both showDelete and delAuth are false, so deleting stays with
  // deleteImage and its permission check.
  navigateChild(
    navigate = navigate,
    pageKey = pageKey,
    tabIndexState = tabIndexState,
    recordDataState = recordDataState,
    webLinkState = webLinkState,
    pdfLinkState = pdfLinkState,
    imagesState = imagesState,
    isSubmittedState = isSubmittedState,
    canModifyState = canModifyState,
    recognizedUrlsState = recognizedUrlsState,
    copiedTextState = copiedTextState,
    linkCopyHelpShownState = linkCopyHelpShownState,
    isSavingState = isSavingState,
    isSubmittedState2 = isSubmittedState2,
    destUrl = "pages/common/image-preview/image-preview",
    params = mapOf(
      "urls" to imageList(imagesState),
      "index" to imageList(imagesState).indexOf(url).coerceAtLeast(0),
      "showDelete" to false,
      "delAuth" to false,
    ),
  )
}

/**
 * Builds the top-right actions from the saved record, the submitted flag and whether a bill id
 * exists.
 */
@Composable
fun rightButtonsContent(
  params: ClaimSettlementPageParams,
  themeColor: Color,
  recordDataState: MutableState<ClaimSettlementData>,
  isSubmittedState: MutableState<Boolean>,
  webLinkState: MutableState<String>,
  tabIndexState: MutableIntState,
  pdfLinkState: MutableState<String>,
  webViewState: MutableState<WebView?>,
  imagesState: MutableState<List<String>>,
  isSavingState: MutableState<Boolean>,
  scope: CoroutineScope,
  pageKey: String,
  onSaved: () -> Unit,
  copiedTextState: MutableState<String>,
  linkCopyHelpShownState: MutableState<Boolean>,
  shareDrawerController: ShareDrawerController,
  canModifyState: MutableState<Boolean>,
  isSubmittedState2: MutableState<Boolean>,
  navigate: (String, Map<String, Any>) -> Unit,
) {
  // Saved data outside edit mode offers share (existing bill) or modify; otherwise save.
  val primaryLabel = if (hasRecordData(recordDataState) && !isSubmittedState.value) {
    // A positive billId marks an existing bill. Only then is the primary action share, and modify
    // moves to the secondary button.
    if (params.billId > 0L) "分享" else "修改"
  } else {
    "保存"
  }
  // This uses the same conditions as the share label, so the extra "修改" only appears beside "分享".
  // When billId is 0, the primary button is already "修改", so it is never shown twice.
  val showSecondaryAction = params.billId > 0L &&
    hasRecordData(recordDataState) &&
    !isSubmittedState.value

  // Each click hands the current state holders to the tap handlers. Nothing is read or copied when
  // the row is composed.
  ClaimSettlementRightButtons(
    primaryLabel = primaryLabel,
    showSecondaryAction = showSecondaryAction,
    themeColor = themeColor,
    onPrimaryClick = {
      onPrimaryRightTap(
        params = params,
        recordDataState = recordDataState,
        isSubmittedState = isSubmittedState,
        scope = scope,
        webLinkState = webLinkState,
        tabIndexState = tabIndexState,
        pdfLinkState = pdfLinkState,
        webViewState = webViewState,
        imagesState = imagesState,
        isSavingState = isSavingState,
        pageKey = pageKey,
        onSaved = onSaved,
        copiedTextState = copiedTextState,
        linkCopyHelpShownState = linkCopyHelpShownState,
        shareDrawerController = shareDrawerController,
        navigate = navigate,
        canModifyState = canModifyState,
        isSubmittedState2 = isSubmittedState2,
      )
    },
    onSecondaryClick = {
      onSecondaryRightTap(
        isSubmittedState = isSubmittedState,
        params = params,
        webLinkState = webLinkState,
        recordDataState = recordDataState,
        webViewState = webViewState,
        tabIndexState = tabIndexState,
        pdfLinkState = pdfLinkState,
        imagesState = imagesState,
        isSavingState = isSavingState,
      )
    },
  )
}

/**
 * Stores the WebView handed over by the view layer, so the right-button handlers can reach it
 * through webViewState.
 */
fun onWebViewUpdate(webViewState: MutableState<WebView?>, value: WebView) {
  bindWebView(webViewState, value)
}

/**
 * This and onPreviewUrlFromList both go through previewImage, so both entry points follow the same
 * blank-url and index rules.
 */
fun onPreviewUrl(
  imagesState: MutableState<List<String>>,
  navigate: (String, Map<String, Any>) -> Unit,
  pageKey: String,
  tabIndexState: MutableIntState,
  recordDataState: MutableState<ClaimSettlementData>,
  webLinkState: MutableState<String>,
  pdfLinkState: MutableState<String>,
  isSubmittedState: MutableState<Boolean>,
  canModifyState: MutableState<Boolean>,
  recognizedUrlsState: MutableState<List<String>>,
  copiedTextState: MutableState<String>,
  linkCopyHelpShownState: MutableState<Boolean>,
  isSavingState: MutableState<Boolean>,
  isSubmittedState2: MutableState<Boolean>,
  url: String,
) {
  previewImage(
    imagesState = imagesState,
    navigate = navigate,
    pageKey = pageKey,
    tabIndexState = tabIndexState,
    recordDataState = recordDataState,
    webLinkState = webLinkState,
    pdfLinkState = pdfLinkState,
    isSubmittedState = isSubmittedState,
    canModifyState = canModifyState,
    recognizedUrlsState = recognizedUrlsState,
    copiedTextState = copiedTextState,
    linkCopyHelpShownState = linkCopyHelpShownState,
    isSavingState = isSavingState,
    isSubmittedState2 = isSubmittedState2,
    url = url,
  )
}

fun onPreviewUrlFromList(
  imagesState: MutableState<List<String>>,
  navigate: (String, Map<String, Any>) -> Unit,
  pageKey: String,
  tabIndexState: MutableIntState,
  recordDataState: MutableState<ClaimSettlementData>,
  webLinkState: MutableState<String>,
  pdfLinkState: MutableState<String>,
  isSubmittedState: MutableState<Boolean>,
  canModifyState: MutableState<Boolean>,
  recognizedUrlsState: MutableState<List<String>>,
  copiedTextState: MutableState<String>,
  linkCopyHelpShownState: MutableState<Boolean>,
  isSavingState: MutableState<Boolean>,
  isSubmittedState2: MutableState<Boolean>,
  url: String,
) {
  previewImage(
    imagesState = imagesState,
    navigate = navigate,
    pageKey = pageKey,
    tabIndexState = tabIndexState,
    recordDataState = recordDataState,
    webLinkState = webLinkState,
    pdfLinkState = pdfLinkState,
    isSubmittedState = isSubmittedState,
    canModifyState = canModifyState,
    recognizedUrlsState = recognizedUrlsState,
    copiedTextState = copiedTextState,
    linkCopyHelpShownState = linkCopyHelpShownState,
    isSavingState = isSavingState,
    isSubmittedState2 = isSubmittedState2,
    url = url,
  )
}

/**
 * canModifyState is passed as the permission state that deleteImage checks before anything else.
 */
fun onDeleteImage(
  params: ClaimSettlementPageParams,
  canModifyState: MutableState<Boolean>,
  imagesState: MutableState<List<String>>,
  index: Int,
) {
  deleteImage(
    params = params,
    permissionState = canModifyState,
    imagesState = imagesState,
    index = index,
  )
}

/**
 * sourceType is passed through unchanged. Permission comes from canModifyState, as in the other
 * edit actions.
 */
fun onChooseImages(
  files: List<CoordinatedImageUpload>,
  imagesState: MutableState<List<String>>,
  params: ClaimSettlementPageParams,
  canModifyState: MutableState<Boolean>,
  sourceType: String,
) {
  chooseImages(
    uploadingItems = files,
    images = imagesState,
    params = params,
    permissionLoading = canModifyState,
    settlementUploadKey = sourceType,
  )
}

/**
 * The upload runs in the given scope, and its result goes into pdfLinkState.
 */
fun onUploadPdf(
  params: ClaimSettlementPageParams,
  canModifyState: MutableState<Boolean>,
  scope: CoroutineScope,
  pdfLinkState: MutableState<String>,
) {
  uploadPdf(
    params = params,
    permissionLoading = canModifyState,
    scope = scope,
    pdfPath = pdfLinkState,
  )
}

fun onDeletePdf(
  params: ClaimSettlementPageParams,
  canModifyState: MutableState<Boolean>,
  pdfLinkState: MutableState<String>,
) {
  deletePdf(
    params = params,
    permissionLoading = canModifyState,
    pdfPath = pdfLinkState,
  )
}

fun onPasteLink(
  params: ClaimSettlementPageParams,
  canModifyState: MutableState<Boolean>,
  webLinkState: MutableState<String>,
) {
  pasteLink(
    params = params,
    permissionLoading = canModifyState,
    linkUrl = webLinkState,
  )
}

/**
 * Forwards to onCancelTap with the copy, saving, submitted, link, record and tab state it resets
 * or reads.
 */
fun onCancel(
  copiedTextState: MutableState<String>,
  linkCopyHelpShownState: MutableState<Boolean>,
  isSavingState: MutableState<Boolean>,
  isSubmittedState: MutableState<Boolean>,
  webLinkState: MutableState<String>,
  recordDataState: MutableState<ClaimSettlementData>,
  tabIndexState: MutableIntState,
) {
  onCancelTap(
    copiedTextState = copiedTextState,
    linkCopyHelpShownState = linkCopyHelpShownState,
    isSavingState = isSavingState,
    isSubmittedState = isSubmittedState,
    webLinkState = webLinkState,
    recordDataState = recordDataState,
    tabIndexState = tabIndexState,
  )
}

// Content of the bottom bar: a single centered save button, or cancel and save buttons side by side.
@Composable
fun BoxWithConstraintsScope.ClaimSettlementBottomBarContent(
    dividerColor: Color,
    isViewMode: Boolean,
    onCancel: () -> Unit,
    onSave: () -> Unit
) {
    // Widths scale with the enclosing BoxWithConstraints, so the caller must provide one. On a
    // 360dp-wide bar this gives about 318dp for the single save button and 198dp for the paired
    // one.
    val viewButtonWidth = maxWidth * 0.883f
    val saveButtonWidth = maxWidth * 0.55f
    HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    // The divider is not laid out before the row, so the 6dp top padding keeps the buttons below
    // it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 10.dp)
            .align(Alignment.TopCenter),
        horizontalArrangement = if (isViewMode) Arrangement.Center else Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (isViewMode) ClaimButton("保存", ClaimRed, Modifier.width(viewButtonWidth).height(42.dp), onSave)
        else {
            ClaimButton("取消", colorResource(R.color.color_A9A9A9), Modifier.padding(start = 20.dp).width(110.dp).height(42.dp), onCancel)
            // The weighted spacer takes only the width left after the fixed buttons, so save stays
            // against the right edge.
            Spacer(Modifier.weight(1f))
            ClaimButton("保存", ClaimRed, Modifier.padding(end = 20.dp).width(saveButtonWidth).height(42.dp), onSave)
        }
    }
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

/**
 * The first entry is checked by default. The battery report appears only for isXny. The inspection
 * report is always last, so isXny gives 5 entries and otherwise 4.
 */
private fun shareSelectorList(isXny: Boolean): List<ClaimSettlementShareSelectorItem> {
  val list = mutableListOf(
    ClaimSettlementShareSelectorItem(label = "出险记录", checked = true),
    ClaimSettlementShareSelectorItem(label = "维保记录"),
    ClaimSettlementShareSelectorItem(label = "里程记录"),
  )
  if (isXny) {
    list.add(ClaimSettlementShareSelectorItem(label = "电池报告"))
  }
  list.add(ClaimSettlementShareSelectorItem(label = "检测报告"))
  return list
}

private fun Any?.toClaimSettlementShareInfo(): ClaimSettlementShareInfo {
    val map = asMap(this).orEmpty()
    return ClaimSettlementShareInfo(
        asString(map["href"], asString(map["url"])),
        asString(map["title"]),
        asString(map["summary"], asString(map["description"])),
        asString(map["imageUrl"], asString(map["img"])),
        asBoolean(map["showItems"])
    )
}

// Moved from ClaimSettlement.kt unchanged (page state helpers of the other version)
private fun savePageSnapshot(
    pageKey: String,
    tabState: MutableIntState,
    recordState: MutableState<ClaimSettlementData>,
    linkTextState: MutableState<String>,
    pdfUrlState: MutableState<String>,
    imageListState: MutableState<List<String>>,
    previewAllowedState: MutableState<Boolean>,
    editingState: MutableState<Boolean>,
    fileListState: MutableState<List<String>>,
    shareCallbackIdState: MutableState<String>,
    savingState: MutableState<Boolean>,
    ownerState: MutableState<Boolean>,
    editableState: MutableState<Boolean>
) {
    // Stores every piece of page state under pageKey so the page can restore itself when the user
    // comes back from a child route.
    ClaimSettlementPageStateCache.save(
        key = pageKey,
        snapshot = ClaimSettlementPageSnapshot(
            intValue = readTab(tabState),
            claimSettlementData = readRecord(recordState),
            linkText = readLinkText(linkTextState),
            pdfUrl = readPdfUrl(pdfUrlState),
            imageList = readImageList(imageListState),
            previewHasValue = readPreviewAllowed(previewAllowedState),
            editing = readEditing(editingState),
            fileList = readFileList(fileListState),
            shareCallbackId = readShareCallbackId(shareCallbackIdState),
            isSaving = readSaving(savingState),
            isOwner = readOwner(ownerState),
            editable = readEditable(editableState)
        )
    )
}

internal fun navigateChild(
    navigate: (String, Map<String, Any?>) -> Unit,
    pageKey: String,
    tabState: MutableIntState,
    recordState: MutableState<ClaimSettlementData>,
    linkTextState: MutableState<String>,
    pdfUrlState: MutableState<String>,
    imageListState: MutableState<List<String>>,
    previewAllowedState: MutableState<Boolean>,
    editingState: MutableState<Boolean>,
    fileListState: MutableState<List<String>>,
    shareCallbackIdState: MutableState<String>,
    savingState: MutableState<Boolean>,
    ownerState: MutableState<Boolean>,
    editableState: MutableState<Boolean>,
    route: String,
    query: Map<String, Any?>
) {
    // The snapshot has to be written before navigate runs. Otherwise the restored page would lose
    // any edits made since the last save.
    savePageSnapshot(
        pageKey = pageKey,
        tabState = tabState,
        recordState = recordState,
        linkTextState = linkTextState,
        pdfUrlState = pdfUrlState,
        imageListState = imageListState,
        previewAllowedState = previewAllowedState,
        editingState = editingState,
        fileListState = fileListState,
        shareCallbackIdState = shareCallbackIdState,
        savingState = savingState,
        ownerState = ownerState,
        editableState = editableState
    )
    navigate(route, query)
}

fun onSwitchTab(
  tabIndexState: MutableIntState,
  recordDataState: MutableState<ClaimSettlementData>,
  index: Int,
) {
  switchTab(tabIndexState, recordDataState, index)
}

fun onSaveTap(
  params: ClaimSettlementPageParams,
  scope: CoroutineScope,
  recordDataState: MutableState<ClaimSettlementData>,
  isSubmittedState: MutableState<Boolean>,
  tabIndexState: MutableIntState,
  webLinkState: MutableState<String>,
  pdfLinkState: MutableState<String>,
  canModifyState: MutableState<Boolean>,
  isSavingState: MutableState<Boolean>,
  pageKey: String,
  onSaved: () -> Unit,
) {
  handleSaveTap(
    params = params,
    scope = scope,
    recordDataState = recordDataState,
    isSubmittedState = isSubmittedState,
    tabIndexState = tabIndexState,
    webLinkState = webLinkState,
    pdfLinkState = pdfLinkState,
    canModifyState = canModifyState,
    isSavingState = isSavingState,
    pageKey = pageKey,
    onSaved = onSaved,
  )
}

