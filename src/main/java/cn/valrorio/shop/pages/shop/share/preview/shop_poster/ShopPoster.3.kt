package cn.valrorio.shop.pages.shop.share.preview.shop_poster

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.valrorio.common.utils.EventUtil
import cn.valrorio.common.utils.Uni
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// This file is one part of the ShopPoster top-level code. It holds the share action,
// the poster preview's box layout with its list and switch buttons, and the delete handler.
// Members used here and declared in other parts:
//   private fun payload(state: MutableState<ShopPosterPreviewPayload>): ShopPosterPreviewPayload
//   fun typeIndex(state: MutableIntState): Int
//   fun selectedIndex(state: MutableIntState): Int
//   fun templateIndex(state: MutableIntState): Int
//   private fun canAct(state: MutableState<Boolean>): Boolean
//   private fun isProcessing(state: MutableState<Boolean>): Boolean
//   fun setProcessing(state: MutableState<Boolean>, value: Boolean)
//   private fun ShopPosterPreviewPayload.previewHeight(width: Dp): Dp
//   fun ShopPosterSwitchButton(text: String, modifier: Modifier, onClick: () -> Unit)
//   fun ShopPosterActionFooter(showActions: Boolean, canAct: Boolean, footerHeight: Dp, isProcessing: Boolean, modifier: Modifier, onDownload: () -> Unit, onClose: () -> Unit, onActionSelected: (Int) -> Unit)
//   fun ShopPosterPreviewCard(payload: ShopPosterPreviewPayload, data: PosterCssData, width: Dp, height: Dp)
//   fun downloadCurrentPoster(scope: CoroutineScope, processingState: MutableState<Boolean>, context: Context, data: PosterCssData, payloadState: MutableState<ShopPosterPreviewPayload>)
//   suspend fun exportCurrentImage(context: Context, data: PosterCssData, payloadState: MutableState<ShopPosterPreviewPayload>): String
//   fun deleteCurrentPoster(payloadState: MutableState<ShopPosterPreviewPayload>, scope: CoroutineScope, onDone: () -> Unit, typeIndexState: MutableIntState, selectedIndexState: MutableIntState)
//   fun requestSwitch(scope: CoroutineScope, navigatingState: MutableState<Boolean>, processingState: MutableState<Boolean>, typeIndexState: MutableIntState, selectedIndexState: MutableIntState, payloadState: MutableState<ShopPosterPreviewPayload>, pageIndexState: MutableIntState, deletingState: MutableState<Boolean>, templateIndexState: MutableIntState, step: Int)
//   fun dismissPreview(onClose: (Any?, Any?) -> Unit)
//   fun onDownload(scope: CoroutineScope, processingState: MutableState<Boolean>, canActState: MutableState<Boolean>, payloadState: MutableState<ShopPosterPreviewPayload>, exportingState: MutableState<Boolean>, templateIndexState: MutableIntState)

private val logger = Logger("ShopPosterPreview")

private const val ACTION_DOWNLOAD = 3

private fun shareCurrentPoster(
  scope: CoroutineScope,
  processingState: MutableState<Boolean>,
  context: Context,
  renderCssData: PosterCssData,
  payloadState: MutableState<ShopPosterPreviewPayload>,
  typeIndexState: MutableIntState,
  selectedIndexState: MutableIntState,
  action: Int,
) {
  // The download action saves the poster instead of sharing it.
  if (action == ACTION_DOWNLOAD) {
    // Download returns before the processing guard, so the guard here never blocks it.
    downloadCurrentPoster(scope, processingState, context, renderCssData, payloadState)
    return
  }
  // A share is ignored while another share or export holds the processing flag.
  if (isProcessing(processingState)) return
  scope.launch {
    setProcessing(processingState, true)
    var loadingShown = false
    try {
      // A blank qrUrl fails before the loading dialog appears, so loadingShown stays false.
      if (payload(payloadState).qrUrl.isBlank()) {
        Uni.showFailToast("分享失败，请稍后重试")
        return@launch
      }
      Uni.showLoading("请稍候...")
      loadingShown = true
      val url = exportCurrentImage(context, renderCssData, payloadState)
      Uni.hideLoading()
      loadingShown = false
      // A blank url from the export counts as failure, and no share event is fired.
      if (url.isBlank()) {
        Uni.showFailToast("分享失败")
        return@launch
      }
      // Fired only after a non-blank export url, carrying the action and current indices.
      EventUtil.fire(
        "shop_poster_preview_share",
        mapOf(
          "action" to action,
          "typeIndex" to typeIndex(typeIndexState),
          "selectedIndex" to selectedIndex(selectedIndexState),
          "url" to url,
        ),
      )
    } catch (e: Exception) {
      // A null exception message is logged as an empty string.
      logger.error("[ShopPosterPreview] share failed", e.message ?: "")
      Uni.showFailToast("分享失败")
    } finally {
      // Only true when exportCurrentImage threw after the loading dialog was shown; on the normal
      // path it is already hidden, so this avoids a second hideLoading call.
      if (loadingShown) Uni.hideLoading()
      // Runs on every exit, including the early returns for a blank qrUrl or url, so the
      // processing flag never stays set.
      setProcessing(processingState, false)
    }
  }
}

// Confirm handler of the delete dialog.
private fun confirmDeletePoster(
  payloadState: MutableState<ShopPosterPreviewPayload>,
  scope: CoroutineScope,
  onDone: () -> Unit,
  typeIndexState: MutableIntState,
  selectedIndexState: MutableIntState,
) {
  deleteCurrentPoster(payloadState, scope, onDone, typeIndexState, selectedIndexState)
}

@Composable
private fun BoxWithConstraintsScope.ShopPosterPreviewBody(
  bottomBarHeight: Dp,
  renderCssData: PosterCssData,
  scope: CoroutineScope,
  showActions: Boolean,
  footerHeight: Dp,
  onClose: (Any?, Any?) -> Unit,
  context: Context,
  payloadState: MutableState<ShopPosterPreviewPayload>,
  typeIndexState: MutableIntState,
  selectedIndexState: MutableIntState,
  templateIndexState: MutableIntState,
  navigatingState: MutableState<Boolean>,
  processingState: MutableState<Boolean>,
  pageIndexState: MutableIntState,
  deletingState: MutableState<Boolean>,
  canActState: MutableState<Boolean>,
  exportingState: MutableState<Boolean>,
) {
  // Card width is the box width minus 30dp, clamped to 220..375dp. For example, 400dp gives 370dp,
  // 200dp gives 220dp and 500dp gives 375dp.
  val cardWidth = (maxWidth.value - 30f).coerceIn(220f, 375f).dp
  // Height comes from the payload for that width, so it changes with cardWidth.
  val cardHeight = payload(payloadState).previewHeight(cardWidth)
  LazyColumn(
    modifier = Modifier.fillMaxWidth().fillMaxHeight(),
    contentPadding = PaddingValues(top = 30.dp, bottom = 30.dp + bottomBarHeight),
    verticalArrangement = Arrangement.Center,
    horizontalAlignment = Alignment.CenterHorizontally,
  ) {
    // The key joins type, selected and template indices, for example "1_4_0". Changing any of them
    // creates a new item instead of reusing the previous card's composition.
    item(
      key = "${typeIndex(typeIndexState)}_${selectedIndex(selectedIndexState)}_${templateIndex(templateIndexState)}",
    ) {
      ShopPosterPreviewCard(payload(payloadState), renderCssData, cardWidth, cardHeight)
    }
  }
  ShopPosterSwitchButton(
    "上一张",
    Modifier.align(Alignment.TopStart).padding(top = 250.dp),
  ) {
    // Step -1 moves to the previous poster.
    requestSwitch(
      scope, navigatingState, processingState, typeIndexState, selectedIndexState,
      payloadState, pageIndexState, deletingState, templateIndexState, -1,
    )
  }
  ShopPosterSwitchButton(
    "下一张",
    Modifier.align(Alignment.TopEnd).padding(top = 250.dp),
  ) {
    // Step 1 moves to the next poster.
    requestSwitch(
      scope, navigatingState, processingState, typeIndexState, selectedIndexState,
      payloadState, pageIndexState, deletingState, templateIndexState, 1,
    )
  }
  ShopPosterActionFooter(
    showActions,
    canAct(canActState),
    footerHeight,
    isProcessing(processingState),
    Modifier.align(Alignment.BottomCenter).height(bottomBarHeight),
    onDownload = {
      onDownload(scope, processingState, canActState, payloadState, exportingState, templateIndexState)
    },
    onClose = { dismissPreview(onClose) },
    onActionSelected = { action ->
      shareCurrentPoster(
        scope, processingState, context, renderCssData, payloadState,
        typeIndexState, selectedIndexState, action,
      )
    },
  )
}
