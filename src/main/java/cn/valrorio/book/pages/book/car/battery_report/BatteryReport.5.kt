package cn.valrorio.book.pages.book.car.battery_report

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
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.book.services.CoordinatedImageUpload
import cn.valrorio.book.services.ReliableImageUploadCoordinator
import cn.valrorio.common.services.displayService
import cn.valrorio.common.utils.Uni
import cn.valrorio.common.utils.UniShowModalResult

// Top-level functions of the battery report page: the image picking, retrying and deleting
// handlers, the pasted-link handling, the page cache key and the navigation bar with its primary
// and modify actions. The helpers they use, declared elsewhere in this file, are:
// fun currentReport(state: MutableState<BatteryReportData>): BatteryReportData
// fun currentImageUrls(state: MutableState<List<String>>): List<String>
// fun setEditing(state: MutableState<Boolean>, value: Boolean)
// fun setSaving(state: MutableState<Boolean>, value: Boolean)
// fun checkModifyPermission(routeState: MutableState<BatteryReportRouteState>, editing: MutableState<Boolean>): Boolean
// fun navPrimaryText(reportData: MutableState<BatteryReportData>, editing: MutableState<Boolean>, routeState: MutableState<BatteryReportRouteState>): String
// fun showNavModifyButton(routeState: MutableState<BatteryReportRouteState>, reportData: MutableState<BatteryReportData>, editing: MutableState<Boolean>): Boolean
// fun isHttpUrl(url: String): Boolean
// fun setSelectedTab(state: MutableIntState, value: Int)
// fun setReportData(state: MutableState<BatteryReportData>, data: BatteryReportData)
// fun setLinkText(state: MutableState<String>, text: String)
// fun setImageUrls(state: MutableState<List<String>>, urls: List<String>)
// fun setWebView(state: MutableState<WebView>, view: WebView)

// Result of the paste-link confirmation: keeps the pasted text only when it is an http(s) link.
private fun handlePasteLinkResult(
  text: String,
  linkTextState: MutableState<String>,
  result: UniShowModalResult,
) {
  // A confirmed non-link keeps the previous text and only shows a toast. Cancelling clears the
  // text. Any other result leaves the text unchanged.
  if (result.confirm && isHttpUrl(text)) {
    setLinkText(linkTextState, text)
  } else if (result.confirm) {
    Uni.showToast("您粘贴的不是电池报告链接")
  } else if (result.cancel) {
    setLinkText(linkTextState, "")
  }
}

private fun chooseImages(
      selectedLocalImages: List<CoordinatedImageUpload>,
      routeState: MutableState<BatteryReportRouteState>,
    editing: MutableState<Boolean>,
    imageUrlsState: MutableState<List<String>>,
    uploadKey: String,
  ) {
    // The permission check runs first, so without it no picker opens and nothing is queued.
    if (!checkModifyPermission(routeState, editing)) return
    val imageUrls = currentImageUrls(imageUrlsState)
    // The cap of 30 covers saved URLs plus local images still uploading. For example, 20 URLs and
    // 6 pending uploads leave 4 picks. At 0 or below, the picker never opens.
    val remain = 30 - imageUrls.size - selectedLocalImages.size
    if (remain <= 0) return
    Uni.chooseImage(
      count = remain,
    ) { result ->
      if (result.isEmpty()) {
        // An empty pick enqueues nothing.
        return@chooseImage
      }
      // take(remain) keeps the queue within the cap even if the picker returns more than the
      // requested count.
      ReliableImageUploadCoordinator.enqueue(
        key = uploadKey,
        items = result.take(remain),
      )
    }
  }

private fun retryImage(
  uploadKey: String,
  routeState: MutableState<BatteryReportRouteState>,
  editing: MutableState<Boolean>,
  localImageKey: String,
) {
  if (!checkModifyPermission(routeState, editing)) return
  ReliableImageUploadCoordinator.retry(uploadKey, localImageKey)
}

private fun deleteImage(
  routeState: MutableState<BatteryReportRouteState>,
  editing: MutableState<Boolean>,
  imageUrlsState: MutableState<List<String>>,
  index: Int,
) {
  if (!checkModifyPermission(routeState, editing)) return
  // An out-of-range index returns before any dialog is shown.
  if (index !in currentImageUrls(imageUrlsState).indices) return
  Uni.showModal(
    content = "确定删除这张照片吗？",
    showCancel = true,
    cancelText = "取消",
    confirmText = "确定",
  ) { result ->
    if (result.confirm) {
      // Filters the list as it stands when the user confirms, dropping only the entry at index.
      setImageUrls(imageUrlsState, currentImageUrls(imageUrlsState).filterIndexed { itemIndex, _ -> itemIndex != index })
    }
  }
}

private fun onWebViewCreated(
  webViewState: MutableState<WebView>,
  view: WebView,
) {
  setWebView(webViewState, view)
}

// Tab 1 shows the report link, any other tab the report images.
private fun onTabSelected(
  selectedTab: MutableIntState,
  reportData: MutableState<BatteryReportData>,
  index: Int,
) {
  setSelectedTab(selectedTab, index)
  // The tab choice is also written into the report name, so index 1 stores "link" and every other
  // index stores "img".
  setReportData(reportData, currentReport(reportData).copy(name = if (index == 1) "link" else "img"))
}

private fun enterEditMode(
  editing: MutableState<Boolean>,
  saving: MutableState<Boolean>,
  reportData: MutableState<BatteryReportData>,
  selectedTab: MutableIntState,
) {
  setEditing(editing, true)
  // Entering edit mode always clears the saving flag.
  setSaving(saving, false)
  // Reopens the tab matching the saved report, the reverse of onTabSelected: name "link" selects
  // tab 1, anything else tab 0.
  setSelectedTab(selectedTab, if (currentReport(reportData).name == "link") 1 else 0)
}

/**
 * Every route field is part of the key, so bookId 5, billId 9, callbackId 2 and type 1 give
 * "battery-report:5:9:2:1".
 */
private fun BatteryReportRouteState.pageCacheKey(): String =
  "battery-report:$bookId:$billId:$callbackId:$type"

@Composable
  private fun navRightContent(
  routeState: MutableState<BatteryReportRouteState>,
  reportData: MutableState<BatteryReportData>,
  editing: MutableState<Boolean>,
  onPrimaryClick: () -> Unit,
  onModifyClick: () -> Unit,
) {
  val primaryText = navPrimaryText(reportData, editing, routeState)
  val showModify = showNavModifyButton(routeState, reportData, editing)
  BatteryReportNavRight(
    primaryText = primaryText,
    showModify = showModify,
    onPrimaryClick = onPrimaryClick,
    onModifyClick = onModifyClick,
  )
}

@Composable
private fun BatteryReportNavRight(
  primaryText: String,
  showModify: Boolean,
  onPrimaryClick: () -> Unit,
  onModifyClick: () -> Unit,
) {
  Row(
    modifier = Modifier.padding(end = 10.dp),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(
      text = primaryText,
      modifier = Modifier
        .clickable { onPrimaryClick() },
      color = colorResource(R.color.color_333333),
      fontSize = displayService.getFontSize(16f).sp,
      fontWeight = FontWeight.Bold,
    )
    // When hidden, only the primary action remains.
    if (showModify) {
      Text(
        text = "修改",
        modifier = Modifier
          .padding(start = 14.dp)
          .clickable { onModifyClick() },
        color = colorResource(R.color.color_333333),
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold,
      )
    }
  }
}
