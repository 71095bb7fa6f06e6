/*
 * Supplies the event handlers and button composables for a claim settlement page whose state lives
 * in MutableState holders owned by the caller and passed into every function. Most public on*
 * functions forward their holders unchanged, or under other parameter names, to a page-level
 * function, so the caller can wire one lambda per button, image cell, PDF or link control. Going
 * to a child page runs through navigateChild, which stores a snapshot of those holders in
 * ClaimSettlementPageStateCache under pageKey and only then calls navigate. rightButtonsContent
 * and ClaimSettlementBottomBarContent decide the button labels and layout from the record data,
 * the submitted flag, the bill id and the view mode.
 */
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

/**
 * Asks the user to confirm, then removes the image at index from the list in imagesState; it
 * returns silently when checkModifyPermission refuses or the index is out of range.
 */
private fun deleteImage(
  params: ClaimSettlementPageParams,
  permissionState: MutableState<Boolean>,
  imagesState: MutableState<List<String>>,
  index: Int,
) {
  // The permission check runs first, so a user without modify rights never sees the confirmation
  // dialog.
  if (!checkModifyPermission(params, permissionState)) {
    return
  }
  // Bounds are checked against the list as it is now. For a list of 3 images, index 3 or -1
  // returns with no dialog.
  if (index < 0 || index >= imageList(imagesState).size) {
    return
  }
  // The removal happens only inside the success callback and only when result.confirm is true, so
  // tapping cancel or dismissing the dialog leaves the list unchanged.
  Uni.showModal(
    content = "确定删除这张照片吗？",
    showCancel = true,
    cancelText = "取消",
    confirmText = "确定",
    success = { result ->
      if (result.confirm == true) {
        // The list is copied with toMutableList before removeAt and the new list is written back
        // through setImageList, so the state receives a fresh instance rather than an in-place
        // edit.
        setImageList(
          imagesState,
          imageList(imagesState).toMutableList().apply { removeAt(index) },
        )
      }
    },
  )
}

/**
 * Opens the shared image preview page for url by way of navigateChild, so the page snapshot is
 * stored before leaving. The preview receives every image in imagesState, with the delete control
 * and delete rights turned off.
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
  // A blank url leads nowhere, so it returns before any snapshot is saved or any navigation
  // starts.
  if (url.isBlank()) {
    return
  }
  // The start index comes from indexOf, which yields -1 for a url missing from the list;
  // coerceAtLeast(0) turns that into 0. Previewing "c" in [a, b, c] opens at index 2, and an
  // unknown url opens at the first image.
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
 * Renders the right-hand nav buttons. The primary label and the visibility of the secondary button
 * come from the bill id, whether record data exists, and the submitted flag, and the taps are
 * routed to onPrimaryRightTap or onSecondaryRightTap with the same holders.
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
    // With record data present and isSubmittedState false, billId 12 gives the share label and
    // billId 0 gives the modify label. Any other combination falls through to the save label.
    if (params.billId > 0L) "分享" else "修改"
  } else {
    "保存"
  }
  // This is true under exactly the same conditions as the share label above, so the secondary
  // action appears only next to share, on a saved bill that is not in edit mode.
  val showSecondaryAction = params.billId > 0L &&
    hasRecordData(recordDataState) &&
    !isSubmittedState.value

  // Both click lambdas capture the state holders rather than their current values, so a tap acts
  // on whatever the states hold at that moment.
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
 * Passes the WebView instance to bindWebView so it is stored in webViewState.
 */
fun onWebViewUpdate(webViewState: MutableState<WebView?>, value: WebView) {
  bindWebView(webViewState, value)
}

/**
 * Preview entry point for a single image cell. It forwards every holder unchanged to previewImage,
 * including the blank url check.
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

/**
 * Preview entry point for images shown in a list. It behaves the same as onPreviewUrl and forwards
 * to previewImage with the same arguments.
 */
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
 * Deletes the image at index. canModifyState is passed as the permission state that deleteImage
 * checks before asking for confirmation.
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
 * Hands the picked upload items to chooseImages. canModifyState is passed as permissionLoading and
 * sourceType as settlementUploadKey, so callers must pass the source key in that slot.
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
 * Starts a PDF upload through uploadPdf. The coroutine scope is supplied by the caller, and
 * pdfLinkState is the holder that receives the PDF path.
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

/**
 * Removes the current PDF through deletePdf, again passing canModifyState as permissionLoading and
 * pdfLinkState as the path holder.
 */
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

/**
 * Pastes a link into webLinkState through pasteLink, under the same permission holder as the other
 * edit actions.
 */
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
 * Cancels editing through onCancelTap. It passes the clipboard text, the help flag, the saving
 * flag, the submitted flag, the link, the record and the tab holders so that function can reset
 * them.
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
    // Both widths scale with the width available to the BoxWithConstraints. At maxWidth 360.dp the
    // single view mode button is about 317.9.dp wide and the edit mode save button is 198.dp wide.
    val viewButtonWidth = maxWidth * 0.883f
    val saveButtonWidth = maxWidth * 0.55f
    // The divider and the Row are siblings inside the box. The Row's 6.dp top padding keeps the
    // buttons just below the hairline.
    HorizontalDivider(thickness = 0.5.dp, color = dividerColor)
    // The extension receiver supplies align(Alignment.TopCenter), so this composable can only be
    // called inside a BoxWithConstraints scope.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 6.dp, bottom = 10.dp)
            .align(Alignment.TopCenter),
        horizontalArrangement = if (isViewMode) Arrangement.Center else Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // In view mode only save is shown, centered and wide. The cancel button appears only when
        // isViewMode is false.
        if (isViewMode) ClaimButton("保存", ClaimRed, Modifier.width(viewButtonWidth).height(42.dp), onSave)
        else {
            // The cancel button has a fixed width of 110.dp plus a 20.dp start inset, whatever the
            // screen width.
            ClaimButton("取消", colorResource(R.color.color_A9A9A9), Modifier.padding(start = 20.dp).width(110.dp).height(42.dp), onCancel)
            // The weighted spacer takes all leftover width, which pins cancel to the left edge and
            // save to the right edge.
            Spacer(Modifier.weight(1f))
            ClaimButton("保存", ClaimRed, Modifier.padding(end = 20.dp).width(saveButtonWidth).height(42.dp), onSave)
        }
    }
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
    // Each holder is read through its own helper into one ClaimSettlementPageSnapshot stored under
    // pageKey. The tab index goes into intValue and the preview-allowed flag into previewHasValue,
    // so a new field needs both a parameter here and a snapshot property.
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

/**
 * Stores the current page state and then opens route with query. Every navigation away from the
 * page that should keep its state must go through this function.
 */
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
    // The snapshot is written before navigate is called, so the cache already holds the state as
    // it was when the user left, even if the navigation callback acts at once.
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
    // The query is passed as given, and null values are allowed by the Map<String, Any?> type.
    navigate(route, query)
}

/**
 * Switches tabs through switchTab, which also receives the record state along with the new index.
 */
fun onSwitchTab(
  tabIndexState: MutableIntState,
  recordDataState: MutableState<ClaimSettlementData>,
  index: Int,
) {
  switchTab(tabIndexState, recordDataState, index)
}

/**
 * Entry point for the save button. It forwards to handleSaveTap with the caller's scope, so the
 * save runs in the lifetime the caller provides, and onSaved is passed along for that function to
 * call.
 */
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

