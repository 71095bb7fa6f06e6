/*
 * Drives a batch-download page for shared cars: it reads a JSON payload from storage or from the
 * route params, renders one poster or price-tag image per car, and saves each image to the photo
 * album in turn. The flow runs in this order: readPreviewDownloadPayload and
 * parsePreviewDownloadPayload turn loose JSON into typed data, rebuildRenderItems calls
 * buildDownloadRenderItem for each car on the IO dispatcher, and downloadAll exports and saves the
 * rendered CSS data one image at a time. A single PreviewDownloadState holds the flags and
 * counters that the UI reads. Those flags are loading, rendering, downloading, selectedIndex, the
 * progress counters and the current payload, and the price-mask and custom-text actions work by
 * replacing that payload and rendering again. The JSON helpers at the end coerce missing, null and
 * badly typed fields to defaults and never throw on a wrong type.
 */
package cn.valrorio.shop.pages.shop.share.preview.download

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.utils.StorageUtil
import cn.valrorio.core.utils.Logger
import cn.valrorio.shop.R
import androidx.compose.runtime.MutableState
import cn.valrorio.common.utils.Uni
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.core.services.httpManager
import cn.valrorio.shop.services.ShareCarGetParams
import cn.valrorio.shop.services.shareCarService
import org.json.JSONObject
import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import cn.valrorio.shop.pages.shop.share.render.exportPosterCssDataToFile
import cn.valrorio.shop.services.ShareCarImageSelection
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarSourceCar
import cn.valrorio.common.models.ImageItem
import cn.valrorio.common.models.ImageList
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize
import cn.valrorio.shop.services.ShareCarConfigSelection
import cn.valrorio.shop.services.ShareCarSourceCarConfig
import cn.valrorio.shop.services.ShareCarSourceShop
import cn.valrorio.shop.services.ShareCarSourceShopUinfo
import kotlinx.coroutines.CompletableDeferred
import org.json.JSONArray
import cn.valrorio.shop.services.ShareCarSourceQr

private const val EXECUTE_PAYLOAD_KEY = "shareBatchDownloadExecutePayload"
private const val OSS_IMAGE_PREFIX = "https://download.vendor.example/img/"
private const val VIDEO_SNAPSHOT_SUFFIX = "?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
private const val TEMPLATE_PREVIEW_HEIGHT = 220
private val logger = Logger("SharePreviewDownload")

/**
 * 车辆分享批量下载页。
 */
@Composable
fun ShopSharePreviewDownloadPage(
    params: Map<String, Any> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any>?) -> Unit = { _, _ -> },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // One StorageUtil per Context, kept across recompositions; it is the first place
    // readPreviewDownloadPayload looks for the payload.
    val storageUtil = remember(context) { StorageUtil.getInstance(context) }
    // The state object lives as long as this composition. Every action below reads and writes its
    // flags, so the guards in those actions depend on this one shared instance.
    val state = remember { PreviewDownloadState() }
    // Dialog visibility and the draft text are kept apart from the payload, so typing in the
    // dialog changes nothing until confirmCustomText runs.
    val showCustomTextDialog = remember { mutableStateOf(false) }
    val customTextDraft = remember { mutableStateOf("") }

    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val titleColor = colorResource(R.color.color_000000)
    val chipText = colorResource(R.color.color_606060)
    val lineColor = colorResource(R.color.color_DCDCDC)

    // Runs again whenever params changes. It marks the page as loading, replaces the payload,
    // restores a cached selection if there is one, then starts the render; loading is cleared only
    // in the finally block of rebuildRenderItems.
    LaunchedEffect(params) {
        state.loading = true
        state.payload = readPreviewDownloadPayload(storageUtil, params)
        // The value from the cache is used only when its payloadKey matches this payload's
        // snapshotKey. Otherwise the selection starts at 0, or at -1 when the list is empty.
        state.selectedIndex = state.payload.resolveInitialSelectedIndex(PreviewDownloadPageStateCache.consume())
        // No toast on the first render; the success or failure toast is shown only when callers
        // pass true.
        state.rebuildRenderItems(scope, false)
    }

    DisposableEffect(Unit) {
        onDispose {
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .customKeyboardPan()
            .background(backgroundColor),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(backgroundColor),
        ) {
            NavBar(
                title = "批量下载",
                onBackClick = { onBack() },
                navBackgroundColor = whiteColor,
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(backgroundColor),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The order of the branches matters. The loading text shows only while no posters
                // exist yet, so a new render after a price-mask or custom-text change keeps the
                // old posters on screen under the progress overlay.
                when {
                    state.loading && state.renderItems.isEmpty() -> {
                        PreviewDownloadCenterText(text = "正在加载...", color = chipText)
                    }

                    state.renderItems.isEmpty() -> {
                        PreviewDownloadCenterText(text = "暂无可下载车辆", color = chipText)
                    }

                    else -> {
                        PreviewDownloadPosterStrip(
                            items = state.renderItems,
                            selectedIndex = state.selectedIndex,
                            borderColor = lineColor,
                            onSelect = { index ->
                                selectIndex(state, index)
                            },
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp, end = 15.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            PreviewDownloadSmallButton(text = "模糊标价", onClick = { switchFuzzyAction(state, scope) })
                            // The custom-text button depends on the selected poster's template
                            // flag; with no selection, currentRenderItem is null and the button is
                            // hidden.
                            if (state.currentRenderItem()?.templateItem?.showCustomText == true) {
                                PreviewDownloadSmallButton(
                                    text = "自定义文字",
                                    modifier = Modifier.padding(start = 10.dp),
                                    onClick = { openCustomTextAction(state, customTextDraft, showCustomTextDialog) },
                                )
                            }
                            // The cache is saved before navigating, so when this page loads again
                            // it can select the same car.
                            PreviewDownloadSmallButton(
                                text = "预览车辆",
                                modifier = Modifier.padding(start = 10.dp),
                                onClick = { state.previewCurrentCar(onNavigate) },
                            )
                        }
                    }
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(whiteColor)
                    .navigationBarsPadding(),
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(0.5.dp)
                        .background(lineColor),
                )
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 15.dp, end = 15.dp, top = 10.dp, bottom = 12.dp),
                ) {
                    // Download is blocked while rendering or downloading. The same checks are
                    // repeated inside downloadAll, so a click that gets through the UI still can't
                    // start a second run.
                    val enabled = !state.downloading && !state.rendering && state.renderItems.isNotEmpty()
                    Button(
                        onClick = {
                            downloadAllAction(state, scope, context)
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(42.dp),
                        enabled = enabled,
                        shape = RoundedCornerShape(42.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFC40000),
                            contentColor = Color.White,
                            disabledContainerColor = colorResource(R.color.color_A9A9A9),
                            disabledContentColor = Color.White,
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Text(
                            text = if (state.rendering) "生成中..." else "下载",
                        )
                    }
                }
            }
        }

        // One overlay serves both phases; rendering takes priority when its flag is set.
        if (state.downloading || state.rendering) {
            // While rendering, the denominator is the number of parsed cars, because failed
            // renders never reach renderItems. For example, 5 cars with one failure show 5 as the
            // total while rendering but 4 as the download total.
            PreviewDownloadProgressOverlay(
                progress = if (state.rendering) {
                    "${state.renderDoneCount}/${state.payload.list.size}"
                } else {
                    "${state.doneCount}/${state.renderItems.size}"
                },
                text = if (state.rendering) "生成中..." else "下载中...",
            )
        }

        // The dialog edits customTextDraft only; the payload changes only through onConfirm.
        if (showCustomTextDialog.value) {
            PreviewDownloadCustomTextDialog(
                value = customTextDraft.value,
                textColor = titleColor,
                onValueChange = { customTextChanged(customTextDraft, it) },
                onDismiss = { hideCustomTextDialog(showCustomTextDialog) },
                onConfirm = { confirmCustomText(showCustomTextDialog, customTextDraft, state, scope) },
            )
        }
    }
}

fun noOpAction() {}

fun ignoreResult(message: String, data: Map<String, Any>) = Unit

/**
 * Returns null when selectedIndex is -1 (no items) or is past the end of the list.
 */
private fun PreviewDownloadState.currentRenderItem(): PreviewDownloadRenderItem? {
    return renderItems.getOrNull(selectedIndex)
}

/**
 * Renders every car in payload.list, one after another, and replaces renderItems only once all of
 * them are done, so the strip never shows a half-built list. A failure in one car skips that car
 * and is counted. The rendering flag makes a second call a no-op while a render is running.
 */
private fun PreviewDownloadState.rebuildRenderItems(scope: CoroutineScope, toast: Boolean = false) {
    // A call made while a render is in progress is dropped, not queued; switchFuzzy and
    // updateCustomText check the same flag before they change the payload.
    if (rendering) return
    rendering = true
    renderDoneCount = 0
    scope.launch {
        var failedCount = 0
        val renderedItems = mutableListOf<PreviewDownloadRenderItem>()
        try {
            // Picks the price-tag or poster template by mode. Without that template no car can be
            // drawn, so the list is cleared.
            val base = payload.baseTemplate()
            if (base == null || payload.list.isEmpty()) {
                renderItems = emptyList()
                selectedIndex = -1
                // An empty car list ends without a toast; a toast appears only when cars exist but
                // the template is missing.
                if (payload.list.isNotEmpty()) {
                    Uni.showFailToast("模板数据异常，请返回重试")
                }
                return@launch
            }
            payload.list.forEachIndexed { index, item ->
                val rendered = try {
                    // Building a render item makes a network request for the QR code and builds
                    // CSS data, so it runs off the main thread, one car at a time.
                    withContext(Dispatchers.IO) {
                        buildDownloadRenderItem(
                            payload = payload,
                            baseTemplate = base,
                            item = item,
                            index = index,
                        )
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that leaving the page stops the loop instead of
                    // counting as a failed car.
                    throw e
                } catch (e: Exception) {
                    // Any other error costs only this car: it is logged, and the render result
                    // becomes null.
                    logger.error("[SharePreviewDownload] render item failed", e.message ?: "")
                    null
                }
                if (rendered != null) {
                    renderedItems.add(rendered)
                } else {
                    failedCount += 1
                }
                // Progress counts every car tried, whether it succeeded or not, so the counter
                // always reaches payload.list.size.
                renderDoneCount = index + 1
            }
            renderItems = renderedItems
            // Clamps the old selection to the new list: with 3 new items, -1 becomes 0 and 5
            // becomes 2; an empty list gives -1.
            selectedIndex = selectedIndex.coerceInRenderItems(renderedItems)
            if (toast) {
                if (failedCount > 0) {
                    Uni.showFailToast("部分车辆渲染失败，请稍后重试")
                } else {
                    Uni.showSuccessToast("已更新全部预览")
                }
            }
        } finally {
            // Always reset the progress flags, also when rendering fails
            renderDoneCount = 0
            rendering = false
            // This is also where the loading flag from the first load is cleared, including on the
            // early-return paths.
            loading = false
        }
    }
}

/**
 * Steps the price mask to the next type and renders every poster again with it.
 */
private fun PreviewDownloadState.switchFuzzy(scope: CoroutineScope) {
    // Blocked during a download or render, and when there are no cars, so the payload never
    // changes under a loop that is running.
    if (downloading || rendering || payload.list.isEmpty()) return
    // Cycle through the price mask types 0..4
    val next = if (payload.fuzzyPriceType >= 4) 0 else payload.fuzzyPriceType + 1
    payload = payload.copy(fuzzyPriceType = next)
    rebuildRenderItems(scope, false)
    // The toast describes the new mask type right away; it does not wait for the render to finish.
    Uni.showToast(itemPriceMaskLabel(next))
}

/**
 * Does nothing when no poster is selected. The route params carry the selected car's sbId and the
 * payload's storeId.
 */
private fun PreviewDownloadState.previewCurrentCar(onJump: (String, Map<String, Any>) -> Unit) {
    val current = currentRenderItem() ?: return
    // Stores the payload and the selection, so that resolveInitialSelectedIndex can restore this
    // car when the page loads again.
    PreviewDownloadPageStateCache.save(payload, selectedIndex)
    onJump(
        "pages/shop/stores/details/details",
        mapOf("sbId" to current.sbId, "storeId" to payload.storeId)
    )
}

/**
 * Puts the confirmed text into the active template and renders again. While a download or render
 * is running the call returns without changing anything, and no toast is shown.
 */
private fun PreviewDownloadState.updateCustomText(scope: CoroutineScope, text: String) {
    if (downloading || rendering) return
    payload = payload.withCustomText(text)
    rebuildRenderItems(scope, false)
    // The success toast appears once the new render has started, not when it finishes.
    Uni.showSuccessToast("修改成功")
}

/**
 * Fills the dialog draft from the active template's current custom text, using an empty string
 * when there is no template, and then shows the dialog.
 */
private fun PreviewDownloadState.openCustomText(
    pendingCustomText: MutableState<String>,
    customDialog: MutableState<Boolean>
) {
    pendingCustomText.value = payload.baseTemplate()?.customText.orEmpty()
    customDialog.value = true
}

/**
 * 批量下载:逐张 await 渲染图写相册,统计成功/失败。
 */
private fun downloadAll(state: PreviewDownloadState, scope: CoroutineScope, context: Context) {
    // The same busy guard as the UI, repeated here so that no second download or a render can
    // overlap the loop.
    if (state.downloading || state.rendering) return
    if (state.renderItems.isEmpty()) {
        Uni.showToast("无可下载车辆")
        return
    }
    // Counters are reset before the coroutine starts, so the overlay begins at 0 of n.
    state.downloading = true
    state.doneCount = 0
    state.successCount = 0
    state.failCount = 0
    scope.launch {
        try {
            // Saves one image at a time. Each item becomes the selected one so the strip shows
            // which poster is being saved, and the loading text shows position and total, e.g.
            // 2/5.
            state.renderItems.forEachIndexed { index, item ->
                state.selectedIndex = index
                Uni.showLoading("正在下载${index + 1}/${state.renderItems.size}")
                // Writes the render item's CSS data to an image file on the IO dispatcher. Each
                // item gets its own index in the file name, so files in the same batch don't
                // overwrite each other.
                val path = withContext(Dispatchers.IO) { exportPosterCssDataToFile(context, item.cssData, "share_download_$index") }
                // A blank path counts as a failure and is not handed to the album save.
                val saved = if (path.isNotBlank()) saveImageToAlbumAwait(path) else false
                if (saved) state.successCount++ else state.failCount++
                state.doneCount = index + 1
            }
            // A single failure is enough for the partial-failure toast.
            if (state.failCount > 0) {
                Uni.showFailToast("部分下载失败，请重试")
            } else {
                Uni.showSuccessToast("批量下载完成")
            }
        } catch (e: Exception) {
            // An exception stops the loop at the current item; the images already saved stay
            // saved.
            logger.error("[SharePreviewDownload] download failed", e.message ?: "")
            Uni.showFailToast("下载失败")
        } finally {
            // The loading popup and the downloading flag are always reset, so the download button
            // is enabled again even after an error.
            Uni.hideLoading()
            state.downloading = false
        }
    }
}

private fun clearCacheAndRun(onClear: () -> Unit) {
    PreviewDownloadPageStateCache.clear()
    onClear()
}

private fun selectIndex(state: PreviewDownloadState, index: Int) {
    state.selectedIndex = index
}

private fun switchFuzzyAction(state: PreviewDownloadState, scope: CoroutineScope) {
    state.switchFuzzy(scope)
}

private fun openCustomTextAction(state: PreviewDownloadState, textState: MutableState<String>, dialogState: MutableState<Boolean>) {
    state.openCustomText(textState, dialogState)
}

private fun previewCurrentCarAction(state: PreviewDownloadState, onNavigate: (String, Map<String, Any?>) -> Unit) {
    state.previewCurrentCar(onNavigate)
}

private fun downloadAllAction(state: PreviewDownloadState, scope: CoroutineScope, context: Context) {
    downloadAll(state, scope, context)
}

@Composable
private fun RowScope.DownloadButtonLabel(state: PreviewDownloadState) {
    Text(
        text = "开始下载(${state.renderItems.size}张)",
        color = Color.White,
        fontSize = displayService.getFontSize(16f).sp,
        fontWeight = FontWeight.Bold
    )
}

/**
 * Keeps at most 200 characters: a 205-character paste stores the first 200 and shows the limit
 * toast.
 */
private fun customTextChanged(textState: MutableState<String>, value: String) {
    val text = value.take(200)
    textState.value = text
    if (value.length > 200) Uni.showToast("最多200个字")
}

private fun hideCustomTextDialog(dialogState: MutableState<Boolean>) {
    dialogState.value = false
}

/**
 * The dialog closes first. If a render or download is running, updateCustomText returns early and
 * the confirmed text is not applied.
 */
private fun confirmCustomText(dialogState: MutableState<Boolean>, textState: MutableState<String>, state: PreviewDownloadState, scope: CoroutineScope) {
    dialogState.value = false
    state.updateCustomText(scope, textState.value)
}

@Composable
private fun PreviewDownloadCustomTextDialog(
    value: String,
    textColor: Color,
    onValueChange: (String) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // Tapping outside the dialog and pressing cancel both only hide it; the draft stays as it was
    // until openCustomText fills it again.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onConfirm) { Text("确定") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = {
            Text(
                text = "自定义文字",
                color = textColor,
                fontSize = displayService.getFontSize(17f).sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                placeholder = { Text("输入自定义文字") },
                maxLines = 3,
                minLines = 3
            )
        }
    )
}

/**
 * A horizontally scrolling row 290dp tall with one card per render item. The row only reports taps
 * through onSelect; selectedIndex is owned by the state.
 */
@Composable
private fun PreviewDownloadPosterStrip(
    items: List<PreviewDownloadRenderItem>,
    selectedIndex: Int,
    borderColor: Color,
    onSelect: (Int) -> Unit
) {
    val scrollState = rememberScrollState()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(290.dp)
            .horizontalScroll(scrollState)
            .padding(start = 30.dp, end = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(15.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A card is highlighted when its position matches selectedIndex, so -1 highlights none.
        items.forEachIndexed { index, item ->
            val selected = index == selectedIndex
            PreviewDownloadRenderCard(
                item = item,
                selected = selected,
                borderColor = borderColor,
                onClick = { onSelect(index) }
            )
        }
    }
}
/**
 * Card width comes from the template's aspect ratio. The outer box is 10dp wider than the poster
 * and 275dp tall, which leaves room for the border and for the check icon above it.
 */
@Composable
private fun PreviewDownloadRenderCard(item: PreviewDownloadRenderItem, selected: Boolean, borderColor: Color, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val cardWidth = item.templateItem.previewWidth().dp
    val cardHeight = item.templateItem.previewHeight().dp
    // The whole outer box takes the tap, including the empty area above the poster.
    Box(
        modifier = modifier
            .width(10.dp + cardWidth)
            .height(275.dp)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopCenter
    ) {
        // The 35dp top padding keeps the poster below the check icon, which sits 6dp from the top
        // and is 22dp tall.
        Box(
            modifier = Modifier
                .padding(top = 35.dp)
                .width(cardWidth)
                .height(cardHeight)
                .clip(
                    RoundedCornerShape(
                        5.dp
                    )
                )
                .background(color = colorResource(R.color.color_FFFFFF))
                .then(
                    if (selected) {
                        Modifier.border(
                            2.5.dp, Color(0xFF00C400), RoundedCornerShape(
                                5.dp
                            )
                        )
                    } else {
                        Modifier.border(
                            0.5.dp, borderColor, RoundedCornerShape(
                                5.dp
                            )
                        )
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // The render component takes pixels, so the same dp sizes used for the box are turned
            // into pixels with the current density; that way the drawing matches the box.
            SharePosterTemplateRenderComponent(cssData = item.cssData, renderWidthPx = with(LocalDensity.current) { item.templateItem.previewWidth().dp.toPx() }, renderHeightPx = with(LocalDensity.current) { item.templateItem.previewHeight().dp.toPx() })
        }
        // Only the selected card shows the success icon, which is placed on top of the poster
        // area.
        if (selected) {
            Image(
                painter = painterResource(id = R.drawable.success_icon),
                contentDescription = null,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 6.dp)
                    .width(22.dp)
                    .height(22.dp)
            )
        }
    }
}

/**
 * A small outlined button, 23dp tall. The label stays on one line and is cut off with an ellipsis
 * when it is too long.
 */
@Composable
private fun PreviewDownloadSmallButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier
            .height(23.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis
        )
    }
}

/**
 * Fills the 260dp area with the loading or empty message when there is no poster strip.
 */
@Composable
private fun PreviewDownloadCenterText(
    text: String,
    color: Color
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = color,
            fontSize = getDisplayService().getFontSize(14f).sp
        )
    }
}

/**
 * Covers the whole screen with a translucent layer that stops touches reaching the page, and shows
 * the counter above the label.
 */
@Composable
private fun PreviewDownloadProgressOverlay(
    progress: String,
    text: String
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x4D333333)),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .padding(bottom = 70.dp)
                .width(120.dp)
                .height(110.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xE6000000)),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = progress,
                color = Color.White,
                fontSize = getDisplayService().getFontSize(18f).sp,
                modifier = Modifier.padding(bottom = 12.dp)
            )
            Text(
                text = text,
                color = Color.White,
                fontSize = getDisplayService().getFontSize(14f).sp
            )
        }
    }
}

/**
 * Looks for the payload in storage first, then in params["payload"], then uses an empty object.
 * Any parse error gives a default payload, so the page shows its empty state instead of crashing.
 */
private fun readPreviewDownloadPayload(
    storage: StorageUtil,
    params: Map<String, Any?>
): PreviewDownloadPayload {
    return try {
        // A stored value that is not a JSON object or a JSON-looking string becomes null here and
        // falls through to the route params.
        val rawPayload = storage.get("shareBatchDownloadExecutePayload", "").asJsonObject()
            ?: params["payload"].asJsonObject()
            ?: JSONObject()
        parsePreviewDownloadPayload(rawPayload)
    } catch (error: Exception) {
        logger.error("[SharePreviewDownload] parse payload failed", error.message ?: "")
        // The default payload has an empty list, so the render ends early and the page shows the
        // empty message.
        PreviewDownloadPayload()
    }
}

/**
 * Any mode other than the exact string pricetag becomes poster. The two templates fall back to
 * design heights of 1334 and 1060, and cars without a positive sbId are dropped.
 */
private fun parsePreviewDownloadPayload(source: JSONObject): PreviewDownloadPayload {
    val mode = if (source.optValue("mode").asString("poster") == "pricetag") "pricetag" else "poster"
    // When the shop object has no positive storeId, the top-level storeId is used instead.
    val shopData = source.optValue("shopData").asJsonObject().toShareSourceShop().let {
        if (it.storeId > 0L) it else it.copy(storeId = source.optValue("storeId").asLong())
    }

    // Both templates are parsed whatever the mode; baseTemplate picks the one to use later.
    return PreviewDownloadPayload(
        mode = mode,
        userId = source.optValue("userId").asLong(),
        storeId = source.optValue("storeId").asLong(),
        shareName = source.optValue("shareName").asString().trim(),
        fuzzyPriceType = source.optValue("fuzzyPriceType").asInt().normalizeFuzzyPriceType(),
        posterTemplate = source.optValue("posterTemplate").asJsonObject().toTemplateItem(1334),
        pricetagTemplate = source.optValue("pricetagTemplate").asJsonObject().toTemplateItem(1060),
        imageSelections = source.optValue("imageSelections").asJsonArray().toImageSelections(),
        configSelections = source.optValue("configSelections").asJsonArray().toConfigSelections(),
        shopData = shopData,
        list = source.optValue("list").asJsonArray().toJsonObjectList().mapNotNull { parsePreviewDownloadCarItem(it) }
    )
}

/**
 * Returns null for a car without a positive sbId, and the payload parser then drops it.
 */
private fun parsePreviewDownloadCarItem(source: JSONObject): PreviewDownloadCarItem? {
    val sbId = source.optValue("sbId").asLong()
    if (sbId <= 0L) {
        return null
    }

    // Data can sit in a nested carData object or on the item itself; both shapes are read the same
    // way.
    val carData = source.optValue("carData").asJsonObject() ?: source
    // An explicit imageUrl wins. When it is blank, the cover falls back to the car image, then to
    // the first list image, then to a video snapshot.
    val imageUrl = source.optValue("imageUrl").asString().normalizeDownloadImageUrl()
        .ifBlank { carData.parseImageUrl() }
    return PreviewDownloadCarItem(
        sbId = sbId,
        saleStatus = source.optValue("saleStatus").asString(carData.optValue("saleStatus").asString()),
        carSystem = source.optValue("carSystem").asString(carData.optValue("carSystem").asString()),
        imageUrl = imageUrl,
        carData = carData
    )
}

/**
 * 这里承担导出前的 QR 解析、样式绑定和 CSS 构建。
 */
internal suspend fun buildDownloadRenderItem(
    payload: PreviewDownloadPayload,
    baseTemplate: PreviewDownloadTemplateItem,
    item: PreviewDownloadCarItem,
    index: Int,
): PreviewDownloadRenderItem {
    // sbId and saleStatus from the list item override the values in the nested car JSON.
    val sourceCar = item.carData.toShareSourceCar().apply {
        sbId = item.sbId
        saleStatus = item.saleStatus
    }

    // A failure in the main price setup ends this car, and rebuildRenderItems counts it as failed.
    // The extra price data is optional, and its failures are ignored.
    shareCarService.initPriceData(sourceCar)
    runCatching {
        shareCarService.initCarExtraPriceData(sourceCar)
    }

    // Builds a copy of the car with the chosen price mask applied, so sourceCar keeps the real
    // prices.
    val renderCar = sourceCar.buildRenderCar(payload.mode, payload.fuzzyPriceType)
    // When this car has no usable image, the image selections from the payload are used instead.
    val imageSelections = item.toRenderImageSelections(sourceCar, payload.imageSelections)
        .ifEmpty { payload.imageSelections }
    // One share-code request per car. It returns empty QR data instead of failing, so the QR code
    // is never a reason to skip a car.
    val qrData = requestShareCodeQrData(payload, item.sbId)
    val shareSourceQr = qrData.toShareSourceQr()
    // The mapped render data comes from the masked car, the ordered images, the shared config and
    // shop data, and this car's QR code; hall is set for the price-tag mode.
    val renderPreview = shareCarService.get(
        ShareCarGetParams(
            car = renderCar,
            imgList = imageSelections,
            configList = payload.configSelections,
            shop = payload.shopData,
            qrcode = shareSourceQr,
            hall = payload.mode == "pricetag"
        )
    )
    // The background image is the first mapped image, then the item's cover, then the template's
    // own image.
    val resolvedBgImage = renderPreview.imgList.firstOrNull().orEmpty().ifBlank {
        item.imageUrl
    }

    // A copy of the template for each car: id is set to the list position, and the current mask
    // type and QR data are saved so buildCssData and resolveQrUrl can use them.
    val renderTemplate = baseTemplate.copy(
        id = index,
        imageUrl = resolvedBgImage.ifBlank {
            baseTemplate.imageUrl
        },
        fuzzyIndex = payload.fuzzyPriceType,
        fuzzyQr = qrData.toJsonString()
    )

    // renderData is kept next to the CSS data. The strip and the download both use cssData, so
    // both show the same image.
    return PreviewDownloadRenderItem(
        index = index,
        sbId = item.sbId,
        saleStatus = item.saleStatus,
        carSystem = item.carSystem,
        templateItem = renderTemplate,
        renderData = renderPreview,
        cssData = renderTemplate.buildCssData(renderPreview, payload.mode)
    )
}

/**
 * Returns empty QR data unless userId, storeId and sbId are all positive, and also on any non-200
 * code or error, so callers never need a null check.
 */
private suspend fun requestShareCodeQrData(
    payload: PreviewDownloadPayload,
    sbId: Long
): PreviewDownloadQrData {
    if (payload.userId <= 0L || payload.storeId <= 0L || sbId <= 0L) {
        return PreviewDownloadQrData()
    }

    return try {
        // The request includes the mask type and the mode, so each masked variant can get its own
        // share code.
        val response = httpManager.post<Map<String, Any?>>(
            url = "other/get/shareCode",
            data = mapOf(
                "userId" to payload.userId,
                "name" to payload.shareName,
                "type" to "车源",
                "typeId" to sbId,
                "shareType" to "海报",
                "storeId" to payload.storeId,
                "shareData" to payload.storeId,
                "fuzzyPriceType" to payload.fuzzyPriceType,
                "hall" to (payload.mode == "pricetag")
            )
        ) as Map<String, Any?>

        // Reads code first and then status; when neither exists the result is 0, which counts as a
        // failure.
        if (response.responseCode() != 200) {
            PreviewDownloadQrData()
        } else {
            response["data"].toQrData()
        }
    } catch (error: Throwable) {
        // Every Throwable is caught here, so a failed request only costs the QR code and never the
        // car.
        logger.error("[SharePreviewDownload] request qrcode failed", error.message ?: "")
        PreviewDownloadQrData()
    }
}

/**
 * Selects the template by mode; it is null when the payload has no template for that mode.
 */
private fun PreviewDownloadPayload.baseTemplate(): PreviewDownloadTemplateItem? {
    return if (mode == "pricetag") pricetagTemplate else posterTemplate
}

/**
 * Only the active mode's template gets the new text. A missing template stays null.
 */
private fun PreviewDownloadPayload.withCustomText(text: String): PreviewDownloadPayload {
    return if (mode == "pricetag") {
        copy(pricetagTemplate = pricetagTemplate?.copy(customText = text))
    } else {
        copy(posterTemplate = posterTemplate?.copy(customText = text))
    }
}

/**
 * Restores a selection from the cache only when it belongs to the same mode and the same car list.
 * It looks for the cached car by sbId first and uses the cached index only when that car is no
 * longer listed.
 */
private fun PreviewDownloadPayload.resolveInitialSelectedIndex(
    snapshot: PreviewDownloadPageSnapshot?,
): Int {
    if (list.isEmpty()) {
        return -1
    }
    // Example: a cached sbId 12 in the list 11,12,13 gives 1. When 12 is gone, a cached index of 7
    // is clamped to 2.
    if (snapshot != null && snapshot.payloadKey == snapshotKey()) {
        list.indexOfFirst { it.sbId == snapshot.selectedSbId }
            .takeIf { it >= 0 }
            ?.let { return it }
        return snapshot.selectedIndex.coerceIn(0, list.lastIndex)
    }
    return 0
}

/**
 * The key joins the mode with the car ids in order. For example, poster mode with cars 11 and 12
 * gives poster:11,12, so a reordered list does not match.
 */
internal fun PreviewDownloadPayload.snapshotKey(): String {
    return "$mode:${list.joinToString(",") { it.sbId.toString() }}"
}

/**
 * Gives -1 for an empty list; otherwise the index is clamped into 0..lastIndex.
 */
private fun Int.coerceInRenderItems(items: List<PreviewDownloadRenderItem>): Int {
    if (items.isEmpty()) return -1
    return coerceIn(0, items.lastIndex)
}

/**
 * Builds the mask toast text by masking a sample price. Type 1 gives 00.xx, type 2 gives 0x.00,
 * and type 3 returns -1, which selects the fixed label in the second branch.
 */
private fun itemPriceMaskLabel(fuzzyIndex: Int): String {
    val normalized = fuzzyIndex.normalizeFuzzyPriceType()
    if (normalized == 0) return "模糊标价：不处理"
    if (normalized == 4) return "显示首付"
    val masked = fuzzyPrice("00.00", normalized)
    return if (masked == "-1") "模糊标价：面议" else "模糊标价：${masked}万"
}

private const val MODE_PRICETAG = "pricetag"
private const val FUZZY_CONTACT = 4

/**
 * Puts the chosen masked price on a copy of the car: hallPrice in price-tag mode,
 * externalBiddingPrice in poster mode. Types 0 and 4 keep the raw price, and only type 4 sets
 * shoufu.
 */
private fun ShareCarSourceCar.buildRenderCar(mode: String, fuzzyIndex: Int): ShareCarSourceCar {
    val car = copySourceCar()
    if (mode == MODE_PRICETAG) {
        // Price-tag mode reads the price from oldHallPrice, then hallPrice, then
        // externalBiddingPrice; "0" and blank values are skipped.
        val rawPrice = firstNonEmpty(car.oldHallPrice, car.hallPrice.asString(), car.externalBiddingPrice.asString())
        if (rawPrice.isNotBlank()) {
            // Example: raw 12.58 with type 1 becomes 12.xx, and type 3 becomes -1. A raw price
            // that is blank everywhere leaves the field as it was.
            car.hallPrice = if (fuzzyIndex == 0 || fuzzyIndex == FUZZY_CONTACT) {
                rawPrice
            } else {
                fuzzyPrice(rawPrice, fuzzyIndex)
            }
        }
        car.shoufu = fuzzyIndex == FUZZY_CONTACT
        return car
    }

    // Poster mode uses the other order: oldPrice, then externalBiddingPrice, then hallPrice.
    val rawPrice = firstNonEmpty(car.oldPrice, car.externalBiddingPrice.asString(), car.hallPrice.asString())
    if (rawPrice.isNotBlank()) {
        car.externalBiddingPrice = if (fuzzyIndex == 0 || fuzzyIndex == FUZZY_CONTACT) {
            rawPrice
        } else {
            fuzzyPrice(rawPrice, fuzzyIndex)
        }
    }
    car.shoufu = fuzzyIndex == FUZZY_CONTACT
    return car
}

// Copies the car together with its image and config lists so the render car can be changed freely.
private fun ShareCarSourceCar.copySourceCar(): ShareCarSourceCar {
    return copy(
        carImg = carImg?.copy(list = carImg?.list?.map { it.copy() } ?: emptyList()),
        config = config?.copy(list = config?.list ?: emptyList()),
        configList = configList.toList()
    )
}

/**
 * Orders this car's images by the payload's selection pattern. Selected entries are sorted by
 * their index; each one picks the image at that index, or at its own position in the sorted list
 * when that index is out of range.
 */
private fun PreviewDownloadCarItem.toRenderImageSelections(
    sourceCar: ShareCarSourceCar,
    selectionPattern: List<ShareCarImageSelection>
): List<ShareCarImageSelection> {
    val imageUrls = collectRenderImageUrls(sourceCar)
    if (imageUrls.isEmpty()) return emptyList()

    var orderedImages = imageUrls
    // Example: images A, B, C with selected entries whose index is 2 and 0 give the order 0, 2, so
    // the result is A, C.
    val sortedSelectionPattern = selectionPattern
        .mapIndexed { index: Int, selection: ShareCarImageSelection -> index to selection }
        .filter { it.second.selected == true }
        .sortedBy { it.second.resolveImageSelectionIndex(it.first) }
    if (sortedSelectionPattern.isNotEmpty()) {
        // When neither index hits an image the entry is dropped, so the result can be shorter than
        // the pattern.
        orderedImages = sortedSelectionPattern.mapIndexedNotNull { index: Int, pair: Pair<Int, ShareCarImageSelection> ->
            val (_, selection) = pair
            val mappedIndex = selection.resolveImageSelectionIndex(index)
            orderedImages.getOrNull(mappedIndex) ?: orderedImages.getOrNull(index)
        }
    }
    // URLs that differ only in their query string count as the same image.
    val deduped = orderedImages
        .distinctBy { it.substringBefore("?") }

    // Every result is marked selected, and index and sortIndex are set again to 0..n-1 in the
    // final order.
    return deduped.mapIndexed { index: Int, url: String ->
        ShareCarImageSelection(
            url = url,
            selected = true,
            index = index,
            sortIndex = index
        )
    }
}

/**
 * Collects URLs in priority order: the item cover, carImg.first, every carImg list entry, then the
 * URL parsed from the JSON. Each URL is normalized, and URLs with the same path are kept once.
 */
private fun PreviewDownloadCarItem.collectRenderImageUrls(sourceCar: ShareCarSourceCar): List<String> {
    val out = mutableListOf<String>()
    fun addUrl(url: String) {
        val normalizedUrl = url.normalizeDownloadImageUrl()
        if (normalizedUrl.isBlank()) return
        val key = normalizedUrl.substringBefore("?")
        // Two URLs that differ only after ? count as the same image; the first one wins.
        if (out.any { it.substringBefore("?") == key }) return
        out.add(normalizedUrl)
    }
    addUrl(imageUrl)
    addUrl(sourceCar.carImg?.first ?: "")
    sourceCar.carImg?.list?.forEach { addUrl(it.url) }
    addUrl(carData.parseImageUrl())
    // A video snapshot is used only when no still image was found at all.
    if (out.isEmpty()) {
        addUrl(carData.optValue("carVideo").asString().toVideoSnapshotUrl())
    }
    return out
}

/**
 * Uses index, then sortIndex, then the position passed in; negative values become 0.
 */
private fun ShareCarImageSelection.resolveImageSelectionIndex(fallback: Int): Int {
    val value = index ?: sortIndex ?: fallback
    return value.coerceAtLeast(0)
}

/**
 * Turns a template plus mapped car data into the CSS data used for both the preview and the
 * export.
 */
private fun PreviewDownloadTemplateItem.buildCssData(
    renderData: ShareCarMappedData,
    mode: String
): PosterCssData {
    // The layout JSON is read from the template data's poster key; when it is missing, an empty
    // string is passed on.
    val cssText = templateData?.values?.get("poster").asTemplateJson()
    // Design sizes of 0 or less fall back to 750 wide and to 1060 or 1334 high, depending on the
    // mode.
    val designWidth = this.designWidth.takeIf { it > 0 } ?: 750
    val designHeight = this.designHeight.takeIf { it > 0 } ?: if (mode == MODE_PRICETAG) {
        1060
    } else {
        1334
    }
    // The template image wins; the first mapped image is the fallback.
    val imageUrl = this.imageUrl.ifBlank { renderData.imgList.firstOrNull() ?: "" }
    val valueMap = buildTemplateValueMap(renderData, mode)

    return buildTemplateCssData(
        BuildTemplateCssPayload(
            templateJson = cssText,
            designWidth = designWidth,
            designHeight = designHeight,
            fallbackImageUrl = imageUrl,
            valueMap = valueMap,
            hideToggleIcon = shouldHideToggleIcon(renderData)
        )
    )
}

/**
 * Builds the flat key-to-text map that the CSS builder fills in. Keys are paths such as car.price
 * or imgList[3], and every value is a string, never null.
 */
private fun PreviewDownloadTemplateItem.buildTemplateValueMap(
    data: ShareCarMappedData,
    mode: String
): Map<String, String> {
    val out = linkedMapOf<String, String>()
    fun put(key: String, value: String) {
        out[key] = value
    }
    val firstImage = imageUrl.ifBlank { data.imgList.firstOrNull() ?: "" }
    // There are always at least 20 image keys, so a layout slot with no image gets an empty
    // string. Only imgList[0] falls back to the first image.
    val maxImages = maxOf(20, data.imgList.size)
    (0 until maxImages).forEach { index ->
        val value = data.imgList.getOrNull(index).orEmpty().takeIf { it.isNotBlank() } ?: if (index == 0) firstImage else ""
        put("imgList[$index]", value)
    }
    // At most 12 configs are passed on; with 15 configs the count is 12 and configs[12..14] are
    // left out.
    val configCount = data.configs.size.coerceAtMost(12)
    put("__configs_count__", configCount.toString())
    (0 until configCount).forEach { index ->
        val cfg = data.configs[index]
        put("configs[$index].name", cfg.name)
        // A config with a blank name gets iconDisplay none, which hides its icon.
        put("configs[$index].iconDisplay", if (cfg.name.isBlank()) "none" else "inline-block")
    }
    // The QR value depends on the mask type and on the sold template type; see resolveQrUrl.
    put("qr.url", resolveQrUrl(data, mode))
    put("customText", customText)
    put("shop.storeName", data.shop.storeName)
    put("shop.storePortrait", data.shop.storePortrait)
    put("shop.uinfo.nickname", data.shop.uinfo.nickname)
    put("shop.uinfo.phone", data.shop.uinfo.phone)
    put("shop.uinfo.portraitUrl", data.shop.uinfo.portraitUrl)
    // A price of -1, which is what fuzzyPrice returns for the masked type, is replaced with a
    // fixed label.
    put("car.price", if (data.car.price == "-1") "\u9762\u8bae" else data.car.price)
    put("car.priceLabel", data.car.priceLabel)
    put("car.pinpai", data.car.pinpai)
    put("car.chexing", data.car.chexing)
    put("car.niankuan", data.car.niankuan)
    put("car.vin", data.car.vin)
    put("car.vin2", data.car.vin2)
    put("car.carNum", data.car.carNum)
    put("car.newPrice", data.car.newPrice)
    put("car.freePrice", data.car.freePrice)
    put("car.freePriceSlash", data.car.freePriceSlash)
    put("car.zhidaojiaPrice", data.car.zhidaojiaPrice)
    put("car.newPriceForTag", data.car.newPriceForTag)
    put("car.firstPay", data.car.firstPay)
    put("car.firstPayVal", data.car.firstPayVal)
    put("car.monthPay", data.car.monthPay)
    put("car.monthPayVal", data.car.monthPayVal)
    put("car.licenceDate", data.car.licenceDate)
    put("car.licenceDateNoSuffix", data.car.licenceDateNoSuffix)
    put("car.mileage", data.car.mileage)
    put("car.gearbox", data.car.gearbox)
    put("car.fadongji", data.car.fadongji)
    put("car.biansuxiang", data.car.biansuxiang)
    put("car.huanbaobiaozhun", data.car.huanbaobiaozhun)
    put("car.batteryLife", data.car.batteryLife)
    put("car.changkuangao", data.car.changkuangao)
    put("car.location", data.car.location)
    put("car.compulsoryInsurance", data.car.compulsoryInsurance)
    put("car.annualInspection", data.car.annualInspection)
    put("car.zuoweishu", data.car.zuoweishu)
    put("car.introduce", data.car.introduce)
    // car.stages uses the price without the down payment, and falls back to firstPayVal when that
    // price is blank.
    val posterPriceNoDownPayment = data.car.posterPriceNoDownPayment
    put(
        "car.stages",
        if (posterPriceNoDownPayment.isBlank()) {
            data.car.firstPayVal
        } else {
            posterPriceNoDownPayment
        }
    )
    put("car.posterPriceShort", data.car.posterPriceShort)
    put("car.posterPriceValue", data.car.posterPriceValue)
    put("car.posterPriceLabel", data.car.posterPriceLabel)
    put("car.posterPricePlain", data.car.posterPricePlain)
    put("car.posterPriceNoDownPayment", data.car.posterPriceNoDownPayment)
    put("car.posterPriceBlank", data.car.posterPriceBlank)
    put("car.posterPriceUnit", data.car.posterPriceUnit)
    put("car.posterPriceWanOrBlank", data.car.posterPriceWanOrBlank)
    put("car.posterPriceWanYuanOrBlank", data.car.posterPriceWanYuanOrBlank)
    put("car.posterPriceWanYuanDotOrBlank", data.car.posterPriceWanYuanDotOrBlank)
    put("car.posterPriceShoufuValue", data.car.posterPriceShoufuValue)
    put("car.posterPriceShoufuUnit", data.car.posterPriceShoufuUnit)
    put("car.posterPriceShoufuDisplay", data.car.posterPriceShoufuDisplay)
    put("car.posterPriceWanDisplay", data.car.posterPriceWanDisplay)
    put("car.posterPriceYuanDisplay", data.car.posterPriceYuanDisplay)
    put("car.posterPriceTagText", data.car.posterPriceTagText)
    return out
}

// fuzzyQr is either a direct URL/path or a JSON object holding qrcode, qrcode1 and qrcode2 variants.
private fun PreviewDownloadTemplateItem.resolveQrUrl(
    data: ShareCarMappedData,
    mode: String
): String {
    // The mapped QR URL is the default whenever the saved fuzzy QR data is unusable.
    val defaultQr = data.qr.url
    val fuzzy = fuzzyQr.trim()
    // Mask type 0 always uses the default QR code, even when fuzzy QR data is present.
    if (fuzzyIndex == FUZZY_INDEX_FOLLOW_PRESET || fuzzy.isBlank()) return defaultQr
    // Absolute URLs and paths starting with / are used as they are.
    if (fuzzy.startsWith("http://") || fuzzy.startsWith("https://") || fuzzy.startsWith("/")) return fuzzy

    // Anything that does not parse as JSON falls back to the default QR code.
    val fuzzyJson = runCatching { JSONObject(fuzzy) }.getOrNull() ?: return defaultQr
    val qrcode =
        fuzzyJson.optString("qrcode", "").trim()
    val qrcode1 = fuzzyJson.optString("qrcode1", "").trim()
    val qrcode2 = fuzzyJson.optString("qrcode2", "").trim()

    // A sold poster prefers qrcode2; all other templates prefer qrcode1. Each falls back to
    // qrcode, then to the other variant, then to the default.
    return if (mode == "poster" && isSoldPosterTemplate()) {
        qrcode2.ifBlank { qrcode.ifBlank { qrcode1.ifBlank { defaultQr } } }
    } else {
        qrcode1.ifBlank { qrcode.ifBlank { qrcode2.ifBlank { defaultQr } } }
    }
}

/**
 * True when the trimmed template type contains the sold marker anywhere.
 */
private fun PreviewDownloadTemplateItem.isSoldPosterTemplate(): Boolean {
    val templateType = templateType.trim()
    return templateType == "已售图" || templateType.contains("已售")
}

/**
 * True when any config has a blank name, the same case in which buildTemplateValueMap hides that
 * config's icon.
 */
private fun PreviewDownloadTemplateItem.shouldHideToggleIcon(
    data: ShareCarMappedData
): Boolean {
    return data.configs.any { it.name.isBlank() }
}

/**
 * Scales the fixed 220dp preview height by the design ratio. Example: 750x1334 gives 123dp and
 * 750x1060 gives 155dp; with no height, the ratio 0.62 gives 136dp. The result is clamped to
 * 80..340.
 */
private fun PreviewDownloadTemplateItem.previewWidth(): Int {
    val ratio = if (designHeight > 0) {
        designWidth.toFloat() / designHeight.toFloat()
    } else {
        0.62f
    }
    return (PREVIEW_HEIGHT_DP * ratio).toInt().coerceIn(80, 340)
}

/**
 * Turns the callback-based album save into a suspend call: the success callback completes it with
 * true and the failure callback with false, and a second completion is ignored.
 */
private suspend fun saveImageToAlbumAwait(imageUrl: String): Boolean {
    val deferred = CompletableDeferred<Boolean>()
    Uni.saveImageToPhotosAlbum(
        imageUrl,
        { deferred.complete(true) },
        { deferred.complete(false) }
    )
    return deferred.await()
}

/**
 * A null object gives no template. Sizes of 0 or less fall back to 750 wide and to the default
 * height for the mode.
 */
private fun JSONObject?.toTemplateItem(defaultDesignHeight: Int): PreviewDownloadTemplateItem? {
    if (this == null) return null
    val item = this

    val designWidth = item.optValue("designWidth").asInt(POSTER_DESIGN_WIDTH).takeIf { it > 0 }
        ?: POSTER_DESIGN_WIDTH
    val designHeight = item.optValue("designHeight").asInt(defaultDesignHeight).takeIf { it > 0 }
        ?: defaultDesignHeight
    // The fallback preview width uses integer math. Example: 750*220/1334 gives 123.
    val previewFallbackWidth = calculatePreviewWidth(designWidth, designHeight, PREVIEW_HEIGHT_DP, PREVIEW_HEIGHT_DP)
    return PreviewDownloadTemplateItem(
        id = item.optValue("id").asInt(),
        templateType = item.optValue("templateType").asString(),
        templateIndex = item.optValue("templateIndex").asInt(),
        designWidth = designWidth,
        designHeight = designHeight,
        templateData = item.optValue("templateData").asJsonObject().toPosterPresetTemplateData(),
        imageUrl = item.optValue("imageUrl").asString(),
        width = item.optValue("width").asInt(previewFallbackWidth).takeIf { it > 0 }
            ?: previewFallbackWidth,
        height = item.optValue("height").asInt(PREVIEW_HEIGHT_DP).takeIf { it > 0 }
            ?: PREVIEW_HEIGHT_DP,
        showShoufu = item.optValue("showShoufu").asBoolean(),
        showConfig = item.optValue("showConfig").asBoolean(),
        showImg = item.optValue("showImg").asBoolean(),
        showCustomText = item.optValue("showCustomText").asBoolean(),
        customText = item.optValue("customText").asString(),
        fuzzyIndex = item.optValue("fuzzyIndex").asInt(),
        fuzzyQr = item.optValue("fuzzyQr").asString()
    )
}

/**
 * Returns fallback when any input is 0 or less; otherwise the result is at least 80.
 */
private fun calculatePreviewWidth(designWidth: Int, designHeight: Int, previewHeight: Int, fallback: Int): Int {
    if (designWidth <= 0 || designHeight <= 0 || previewHeight <= 0) return fallback
    return (designWidth * previewHeight / designHeight).coerceAtLeast(80)
}

/**
 * Takes size out as a typed object and turns every other key into plain maps, lists and values,
 * dropping top-level nulls.
 */
private fun JSONObject?.toPosterPresetTemplateData(): PosterPresetTemplateData? {
    if (this == null) return null
    val size = optValue("size").asJsonObject()?.let { sizeJson ->
        PosterTemplateSize(
            width = sizeJson.optValue("width").asInt(),
            height = sizeJson.optValue("height").asInt()
        )
    }
    // Key order follows the JSON object's iterator, and buildCssData later reads the poster entry
    // from this map.
    val other = keys().asSequence()
        .filter { key -> key != "size" }
        .associateWith { key -> optValue(key).normalizeJsonValue() }

    return PosterPresetTemplateData(
        size = size,
        values = other.filterValues { it != null }.mapValues { it.value!! }
    )
}

/**
 * Maps loose car JSON into ShareCarSourceCar, using alternate keys when the main key is missing or
 * blank, for example sbId from billId, mileage from vehicleMileage and location from carLocation.
 */
private fun JSONObject.toShareSourceCar(): ShareCarSourceCar {
    val json = this
    // The config names come from configList, or from config.list when configList is empty; blank
    // names are trimmed away.
    val configList = json.optValue("configList").asJsonArray().toStringList().ifEmpty {
        json.optValue("config").asJsonObject()?.optValue("list").asJsonArray().toStringList()
    }
    // The same name list is given to both config and configList.
    return ShareCarSourceCar(
        carImg = json.optValue("carImg").asJsonObject().toImageList(),
        sbId = json.optValue("sbId").asLong(json.optValue("billId").asLong()),
        storeId = json.optValue("storeId").asLong(),
        carId = json.optValue("carId").asString(),
        carType = json.optValue("carType").asString(),
        truckType = json.optValue("truckType").asString(),
        billType = json.optValue("billType").asString(),
        saleStatus = json.optValue("saleStatus").asString(),
        carSystem = json.optValue("carSystem").asString(),
        carSystemEn = json.optValue("carSystemEn").asString(json.optValue("carSystemEN").asString()),
        shopPrice = json.optValue("shopPrice").asString(),
        externalBiddingPrice = json.optValue("externalBiddingPrice").asString(),
        hallShopPrice = json.optValue("hallShopPrice").asString(),
        hallPrice = json.optValue("hallPrice").asString(),
        oldPrice = json.optValue("oldPrice").asString(),
        oldHallPrice = json.optValue("oldHallPrice").asString(),
        newCarPrice = json.optValue("newCarPrice").asString(),
        carTax = json.optValue("carTax").asString(),
        zhidaojia = json.optValue("zhidaojia").asString(),
        showNewprice = json.optValue("showNewprice").asBoolean(),
        showZdj = json.optValue("showZdj").asBoolean(),
        showDownPayment = json.optValue("showDownPayment").asBoolean(),
        firstPay = json.optValue("firstPay").asString(),
        showMonthlyInstallment = json.optValue("showMonthlyInstallment").asBoolean(),
        monthMoney = json.optValue("monthMoney").asString(),
        firstLicenceDate = json.optValue("firstLicenceDate").asString()
            .ifBlank { json.optValue("firstLicenseDate").asString() },
        vehicleMileage = json.optValue("vehicleMileage").asString(),
        mileage = json.optValue("mileage").asString(json.optValue("vehicleMileage").asString()),
        carMotor = json.optValue("carMotor").asString(),
        fadongji = json.optValue("fadongji").asString(json.optValue("carMotor").asString()),
        carGearbox = json.optValue("carGearbox").asString(),
        biansuxiang = json.optValue("biansuxiang").asString(json.optValue("carGearbox").asString()),
        motorGearbox = json.optValue("motorGearbox").asString(),
        environmentalStandard = json.optValue("environmentalStandard").asString(),
        huanbaobiaozhun = json.optValue("huanbaobiaozhun")
            .asString(json.optValue("environmentalStandard").asString()),
        batteryLife = json.optValue("batteryLife").asString(),
        compulsoryInsurance = json.optValue("compulsoryInsurance").asString(),
        annualInspection = json.optValue("annualInspection").asString(),
        carVIN = json.optValue("carVIN").asString(),
        zuowei = json.optValue("zuowei").asString(),
        carNum = json.optValue("carNum").asString(),
        carInfoType = json.optValue("carInfoType").asString(),
        shoufu = json.optValue("shoufu").asBoolean(),
        introduce = json.optValue("introduce").asString(),
        location = json.optValue("location").asString(json.optValue("carLocation").asString()),
        changkuangao = json.optValue("changkuangao").asString(),
        config = ShareCarSourceCarConfig(
            list = configList
        ),
        configList = configList
    )
}

/**
 * Returns a default shop for null input. The uinfo fields become empty strings when uinfo is
 * missing.
 */
private fun JSONObject?.toShareSourceShop(): ShareCarSourceShop {
    val json = this ?: return ShareCarSourceShop()
    val uinfo = json.optValue("uinfo").asJsonObject()
    return ShareCarSourceShop(
        storeId = json.optValue("storeId").asLong(),
        storeName = json.optValue("storeName").asString(),
        storePortrait = json.optValue("storePortrait").asString(),
        storeBg = json.optValue("storeBg").asString(),
        storeNumber = json.optValue("storeNumber").asString(),
        uinfo = ShareCarSourceShopUinfo(
            portraitUrl = uinfo?.optValue("portraitUrl").asString(),
            nickname = uinfo?.optValue("nickname").asString(),
            phone = uinfo?.optValue("phone").asString()
        )
    )
}

/**
 * Normalizes every list URL and the first URL, so relative paths become absolute.
 */
private fun JSONObject?.toImageList(): ImageList? {
    val json = this ?: return null
    return ImageList(
        list = json.optValue("list").asJsonArray().toJsonObjectList().map { item ->
            ImageItem(
                sortIndex = item.optValue("sortIndex").asInt(),
                type = item.optValue("type").asInt(),
                url = item.optValue("url").asString().normalizeDownloadImageUrl(),
                remarks = item.optValue("remarks").asString()
            )
        },
        first = json.optValue("first").asString().normalizeDownloadImageUrl()
    )
}

/**
 * Drops entries with a blank URL. A missing index or sortIndex stays null, so
 * resolveImageSelectionIndex can fall back to the position.
 */
private fun JSONArray?.toImageSelections(): List<ShareCarImageSelection> {
    return toJsonObjectList().mapNotNull { item ->
        val url = item.optValue("url").asString().normalizeDownloadImageUrl()
        if (url.isBlank()) return@mapNotNull null
        ShareCarImageSelection(
            url = url,
            selected = item.optValue("selected").asBoolean(),
            index = item.optValue("index")?.asInt(),
            sortIndex = item.optValue("sortIndex")?.asInt()
        )
    }
}

/**
 * Drops entries with a blank name. toggle defaults to true only when the key is missing; a string
 * value that is not in the true-set gives false.
 */
private fun JSONArray?.toConfigSelections(): List<ShareCarConfigSelection> {
    return toJsonObjectList().mapNotNull { item ->
        val name = item.optValue("name").asString().trim()
        if (name.isBlank()) return@mapNotNull null
        ShareCarConfigSelection(
            name = name,
            toggle = item.optValue("toggle").asBoolean(true)
        )
    }
}

private const val POSTER_DESIGN_WIDTH = 750
private const val PREVIEW_HEIGHT_DP = 220
/**
 * Mask type 0 means the template keeps the default QR code from the mapped data.
 */
private const val FUZZY_INDEX_FOLLOW_PRESET = 0

// 处理分享预览下载相关能力。

// 字符串形式直接作为链接；看起来像图片地址时同时作为二维码图片。
private fun Any?.toQrData(): PreviewDownloadQrData {
    if (this is String) {
        val value = this.trim()
        // Treats the string as an image when it contains qrcode or ends in a common image
        // extension, ignoring case; a plain link keeps both image fields empty.
        val isImage = value.contains("qrcode", ignoreCase = true) ||
            value.endsWith(".png", ignoreCase = true) ||
            value.endsWith(".jpg", ignoreCase = true) ||
            value.endsWith(".jpeg", ignoreCase = true) ||
            value.endsWith(".webp", ignoreCase = true)
        return PreviewDownloadQrData(
            href = value,
            href2 = value,
            qrcode1 = if (isImage) value else "",
            qrcode2 = if (isImage) value else ""
        )
    }
    // Values that are neither a string nor an object give empty QR data.
    val json = this.asJsonObject() ?: return PreviewDownloadQrData()
    val qrcode = json.optValue("qrcode").asString().trim()
    val hall = json.optValue("hall").asString().trim()
    // href2 falls back to hall, and both image variants fall back to the shared qrcode field.
    return PreviewDownloadQrData(
        token = json.optValue("token").asString(),
        href = json.optValue("href").asString(),
        href2 = json.optValue("href2").asString().ifBlank { hall },
        qrcode1 = json.optValue("qrcode1").asString().ifBlank { qrcode },
        qrcode2 = json.optValue("qrcode2").asString().ifBlank { qrcode }
    )
}

private fun PreviewDownloadQrData.toShareSourceQr(): ShareCarSourceQr {
    return ShareCarSourceQr(
        qrcode1 = qrcode1,
        qrcode2 = qrcode2,
        href = href,
        href2 = href2
    )
}

/**
 * Writes the QR data as JSON for the template's fuzzyQr field; resolveQrUrl later reads the
 * qrcode, qrcode1 and qrcode2 keys back from it.
 */
private fun PreviewDownloadQrData.toJsonString(): String {
    return JSONObject().apply {
        put("token", token)
        put("href", href)
        put("href2", href2)
        put("qrcode1", qrcode1)
        put("qrcode2", qrcode2)
        // The combined qrcode key is qrcode1, or qrcode2 when qrcode1 is blank.
        put("qrcode", qrcode1.takeIf { it.isNotBlank() } ?: qrcode2)
    }.toString()
}

/**
 * Finds a cover image in this order: carImg.first, then the url of the first carImg list entry,
 * then a snapshot of carVideo; it returns an empty string when none exists.
 */
private fun JSONObject.parseImageUrl(): String {
    val carImg = optValue("carImg").asJsonObject()
    val first = carImg?.optValue("first").asString().normalizeDownloadImageUrl()
    if (first.isNotBlank()) {
        return first
    }

    val list = carImg?.optValue("list").asJsonArray()
    val firstListUrl = list?.optJSONObject(0)?.optValue("url")
    val fromList = firstListUrl.asString().normalizeDownloadImageUrl()
    if (fromList.isNotBlank()) {
        return fromList
    }

    val fromVideo = optValue("carVideo").asString().toVideoSnapshotUrl()
    if (fromVideo.isNotBlank()) {
        return fromVideo
    }

    return ""
}

/**
 * Trims the URL, turns blank input into an empty string, and leaves http, https, file and content
 * URLs as they are, ignoring case.
 */
private fun String.normalizeDownloadImageUrl(): String {
    val url = trim()
    if (url.isBlank()) {
        return ""
    }

    // Example: /a/b.jpg loses its leading slash and is appended to the fixed image base address.
    return if (
        !url.startsWith("http://", ignoreCase = true) &&
        !url.startsWith("https://", ignoreCase = true) &&
        !url.startsWith("file://", ignoreCase = true) &&
        !url.startsWith("content://", ignoreCase = true)
    ) {
        // 相对路径拼接素材基地址。
        "https://cdn.example/img/${url.removePrefix("/")}"
    } else {
        url
    }
}

/**
 * Normalizes the video URL, removes any query, and appends the snapshot parameters, so the same
 * video always gives the same cover URL.
 */
private fun String.toVideoSnapshotUrl(): String {
    val normalized = normalizeDownloadImageUrl()
    if (normalized.isBlank()) {
        return ""
    }
    // 视频链接追加快照参数，下载时取静态封面。
    val base = normalized.substringBefore("?")
    return "$base?x-oss-process=video/snapshot,t_1000,f_jpg,w_0,h_0,m_fast"
}

// 模糊类型：0 原样，1 小数位打码，2 整数末位打码，4 原样，其余返回 "-1"。
private fun fuzzyPrice(rawPrice: String, fuzzyIndex: Int): String {
    val normalized = rawPrice.trim()
    // Blank input and a price of exactly "0" are returned unchanged for every mask type.
    if (normalized.isBlank() || normalized == "0") {
        return normalized
    }
    return when (fuzzyIndex.normalizeFuzzyPriceType()) {
        0 -> normalized
        // Example: 12.58 becomes 12.xx, and 12 becomes 12.x.
        1 -> {
            if (!normalized.contains('.')) {
                "$normalized.x"
            } else {
                val left = normalized.substringBefore('.')
                val right = normalized.substringAfter('.')
                "$left." + "x".repeat(right.length)
            }
        }

        // Example: 12.58 becomes 1x.58, and 12 becomes 1x.
        2 -> {
            if (!normalized.contains('.')) {
                normalized.dropLast(1) + "x"
            } else {
                val left = normalized.substringBefore('.')
                val right = normalized.substringAfter('.')
                left.dropLast(1) + "x." + right
            }
        }

        4 -> normalized
        else -> "-1"
    }
}

/**
 * Negative values become 0, and values above 4 wrap modulo 5. Example: 7 gives 2, and 10 gives 0.
 */
private fun Int.normalizeFuzzyPriceType(): Int {
    if (this < 0) {
        return 0
    }
    return if (this > 4) this % 5 else this
}

/**
 * Null gives an empty list; elements that are not objects are skipped, so indexes can shift.
 */
private fun JSONArray?.toJsonObjectList(): List<JSONObject> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val item = opt(index).asJsonObject()
            if (item != null) {
                add(item)
            }
        }
    }
}

/**
 * Each element is turned into a trimmed string, and blank or non-text elements are dropped.
 */
private fun JSONArray?.toStringList(): List<String> {
    if (this == null) {
        return emptyList()
    }
    return buildList {
        for (index in 0 until length()) {
            val value = opt(index).asString().trim()
            if (value.isNotBlank()) {
                add(value)
            }
        }
    }
}

/**
 * Accepts a JSONObject, a Map, or a string that starts with { after trimming; a parse failure or
 * any other type gives null.
 */
private fun Any?.asJsonObject(): JSONObject? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> this
        is Map<*, *> -> JSONObject(this)
        is String -> {
            val text = this.trim()
            if (!text.startsWith("{")) {
                null
            } else {
                runCatching { JSONObject(text) }.getOrNull()
            }
        }

        else -> null
    }
}

/**
 * Same rules as asJsonObject, for arrays: a JSONArray, a List, or a string that starts with [.
 */
private fun Any?.asJsonArray(): JSONArray? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONArray -> this
        is List<*> -> JSONArray(this)
        is String -> {
            val text = this.trim()
            if (!text.startsWith("[")) {
                null
            } else {
                runCatching { JSONArray(text) }.getOrNull()
            }
        }

        else -> null
    }
}

/**
 * Returns null both for a missing key and for JSON null, so callers need only one null check.
 */
private fun JSONObject.optValue(key: String): Any? {
    if (!has(key)) {
        return null
    }
    val value = opt(key)
    return if (value == JSONObject.NULL) null else value
}

/**
 * A blank string counts as missing and returns the default. Numbers and booleans become their
 * text, so the double 12.0 gives "12.0".
 */
private fun Any?.asString(defaultValue: String = ""): String {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is String -> this.ifBlank { defaultValue }
        is Number, is Boolean -> this.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated, so 3.7 gives 3. A string like "3.5" does not parse and gives the default.
 */
private fun Any?.asInt(defaultValue: Int = 0): Int {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> this.toInt()
        is String -> this.toIntOrNull() ?: defaultValue
        is Boolean -> if (this) 1 else 0
        else -> defaultValue
    }
}

/**
 * Same rules as asInt, giving a Long.
 */
private fun Any?.asLong(defaultValue: Long = 0L): Long {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Number -> this.toLong()
        is String -> this.toLongOrNull() ?: defaultValue
        is Boolean -> if (this) 1L else 0L
        else -> defaultValue
    }
}

/**
 * Any nonzero number is true. A string is true only when it is in the fixed set after trimming and
 * lowercasing; any other string gives false, not the default.
 */
private fun Any?.asBoolean(defaultValue: Boolean = false): Boolean {
    return when (this) {
        null, JSONObject.NULL -> defaultValue
        is Boolean -> this
        is Number -> this.toInt() != 0
        is String -> {
            val normalized = this.trim().lowercase()
            normalized in setOf("true", "1", "yes", "y", "是", "开启")
        }

        else -> defaultValue
    }
}

/**
 * Gives the template layout as text: objects and maps are serialized, strings are trimmed, and
 * anything else becomes empty.
 */
private fun Any?.asTemplateJson(): String {
    return when (this) {
        null, JSONObject.NULL -> ""
        is JSONObject, is JSONArray -> this.toString()
        is Map<*, *> -> JSONObject(this).toString()
        is String -> this.trim()
        else -> ""
    }
}

/**
 * Turns nested JSON into LinkedHashMaps and lists, keeps key order, and turns JSON null into null
 * at every level.
 */
private fun Any?.normalizeJsonValue(): Any? {
    return when (this) {
        null, JSONObject.NULL -> null
        is JSONObject -> {
            val result = linkedMapOf<String, Any?>()
            val keys = this.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                result[key] = this.opt(key).normalizeJsonValue()
            }
            result
        }

        is JSONArray -> {
            val result = mutableListOf<Any?>()
            for (index in 0 until this.length()) {
                result.add(this.opt(index).normalizeJsonValue())
            }
            result
        }

        else -> this
    }
}

/**
 * Reads code first, then status; when neither is present the code is 0.
 */
private fun Map<String, Any?>.responseCode(): Int {
    return this["code"].asLong(this["status"].asLong()).toInt()
}

/**
 * Returns the first value that is not empty and not "0" after trimming. Example: "0", " 12 " gives
 * "12"; when all values are skipped the result is empty.
 */
private fun firstNonEmpty(vararg values: String): String {
    return values.firstNotNullOfOrNull { value ->
        value.trim().takeIf { it.isNotEmpty() && it != "0" }
    }.orEmpty()
}

/**
 * Always 220, the same height previewWidth uses; the template's parsed height is not read here.
 */
private fun PreviewDownloadTemplateItem.previewHeight(): Int {
    return 220
}
