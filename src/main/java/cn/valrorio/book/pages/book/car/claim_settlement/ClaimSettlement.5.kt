package cn.valrorio.book.pages.book.car.claim_settlement

import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.ShareDrawerController
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope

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
    callback = { result ->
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
  val primaryLabel = if (hasRecordData(recordDataState) && !isSubmitted(isSubmittedState)) {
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
    !isSubmitted(isSubmittedState)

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

fun onSwitchTab(
  tabIndexState: MutableIntState,
  recordDataState: MutableState<ClaimSettlementData>,
  index: Int,
) {
  switchTab(tabIndexState, recordDataState, index)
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
    files = files,
    imagesState = imagesState,
    params = params,
    permissionState = canModifyState,
    sourceType = sourceType,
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
    permissionState = canModifyState,
    scope = scope,
    pdfLinkState = pdfLinkState,
  )
}

fun onDeletePdf(
  params: ClaimSettlementPageParams,
  canModifyState: MutableState<Boolean>,
  pdfLinkState: MutableState<String>,
) {
  deletePdf(
    params = params,
    permissionState = canModifyState,
    pdfLinkState = pdfLinkState,
  )
}

fun onPasteLink(
  params: ClaimSettlementPageParams,
  canModifyState: MutableState<Boolean>,
  webLinkState: MutableState<String>,
) {
  pasteLink(
    params = params,
    permissionState = canModifyState,
    webLinkState = webLinkState,
  )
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

/**
 * Lays out the primary label and the optional "修改" label as clickable text, in one row.
 */
@Composable
private fun ClaimSettlementRightButtons(
  primaryLabel: String,
  showSecondaryAction: Boolean,
  themeColor: Color,
  onPrimaryClick: () -> Unit,
  onSecondaryClick: () -> Unit,
) {
  Row(
    modifier = Modifier.padding(end = 10.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // The font size goes through the display service rather than a fixed 16.sp, so it follows the
    // app's font scaling.
    Text(
      text = primaryLabel,
      color = themeColor,
      fontSize = getDisplayService().getFontSize(16f).sp,
      fontWeight = FontWeight.Bold,
      modifier = Modifier.clickable(onClick = onPrimaryClick),
    )
    // The 14dp start padding applies only to the secondary label. This keeps the primary label
    // aligned to the row's start either way.
    if (showSecondaryAction) {
      Text(
        text = "修改",
        color = themeColor,
        fontSize = getDisplayService().getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier
          .padding(start = 14.dp)
          .clickable(onClick = onSecondaryClick),
      )
    }
  }
}
