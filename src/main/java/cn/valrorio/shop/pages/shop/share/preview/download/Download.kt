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
    // Keyed on context, so the storage instance is looked up again only when the context changes.
    val storageUtil = remember(context) { StorageUtil.getInstance(context) }
    val state = remember { PreviewDownloadState() }
    var showCustomTextDialog by remember { mutableStateOf(false) }
    var customTextDraft by remember { mutableStateOf("") }

    val backgroundColor = colorResource(R.color.color_F0F0F0)
    val whiteColor = colorResource(R.color.color_FFFFFF)
    val titleColor = colorResource(R.color.color_000000)
    val chipText = colorResource(R.color.color_606060)
    val lineColor = colorResource(R.color.color_DCDCDC)

    // Reruns whenever params changes. The loading flag is set first so the loading text shows
    // while renderItems is still empty. The payload must be read before selectedIndex, because the
    // initial index is resolved against it and against PreviewDownloadPageStateCache.consume().
    LaunchedEffect(params) {
        state.loading = true
        state.payload = readPreviewDownloadPayload(storageUtil, params)
        state.selectedIndex = resolveInitialSelectedIndex(state.payload, PreviewDownloadPageStateCache.consume())
        // The first build passes false. Confirming the custom-text dialog rebuilds the same items
        // with true.
        rebuildRenderItems(state, scope, false)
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
                onBack = { onBack() },
                backgroundColor = whiteColor,
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(backgroundColor),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Branch order matters. The loading text only replaces the content while there are
                // no items yet. If items already exist during a reload, the strip and buttons stay
                // visible. An empty list after loading shows the empty message.
                when {
                    state.loading && state.renderItems.isEmpty() -> {
                        PreviewDownloadCenterText(message = "正在加载...", color = chipText)
                    }

                    state.renderItems.isEmpty() -> {
                        PreviewDownloadCenterText(message = "暂无可下载车辆", color = chipText)
                    }

                    else -> {
                        PreviewDownloadPosterStrip(
                            items = state.renderItems,
                            selectedIndex = state.selectedIndex,
                            dividerColor = lineColor,
                            onSelect = { index ->
                                deferredDownloadSelectIndex(state, index)
                            },
                        )
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(start = 16.dp, end = 15.dp),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            PreviewDownloadSmallButton(text = "模糊标价", onClick = { deferredToggleTagBlur(state, scope) })
                            // The custom-text button appears only when the selected item's
                            // template has showCustomText set. If there is no current item, it
                            // stays hidden.
                            if (currentRenderItem(state)?.templateItem?.showCustomText == true) {
                                PreviewDownloadSmallButton(
                                    text = "自定义文字",
                                    modifier = Modifier.padding(start = 10.dp),
                                    onClick = {
                                        customTextDraft = state.customText
                                        showCustomTextDialog = true
                                    },
                                )
                            }
                            PreviewDownloadSmallButton(
                                text = "预览车辆",
                                modifier = Modifier.padding(start = 10.dp),
                                onClick = { deferredOpenPreview(state, onNavigate) },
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
                    // The button is disabled while a download or render is running, or when
                    // nothing was built, so a second start cannot begin over a running one.
                    val enabled = !state.downloading && !state.rendering && state.renderItems.isNotEmpty()
                    Button(
                        onClick = {
                            deferredStartDownload(scope, context, state)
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
                        // "生成中..." is shown while rendering. The button is disabled during that
                        // time anyway, so the label is just status text.
                        Text(
                            text = if (state.rendering) "生成中..." else "下载",
                        )
                    }
                }
            }
        }

        // Rendering progress counts against payload.list.size, the source entries. Download
        // progress counts against renderItems.size. For example, 3 of 10 entries rendered shows
        // "3/10", then the count restarts against the built items once downloading begins.
        if (state.downloading || state.rendering) {
            PreviewDownloadProgressOverlay(
                progress = if (state.rendering) {
                    "${state.renderDoneCount}/${state.payload.list.size}"
                } else {
                    "${state.doneCount}/${state.renderItems.size}"
                },
                label = if (state.rendering) "生成中..." else "下载中...",
            )
        }

        if (showCustomTextDialog) {
            PreviewDownloadCustomTextDialog(
                text = customTextDraft,
                titleColor = titleColor,
                onTextChange = { customTextDraft = it },
                onDismiss = { showCustomTextDialog = false },
                onConfirm = {
                    showCustomTextDialog = false
                    state.customText = customTextDraft
                    rebuildRenderItems(state, scope, true)
                },
            )
        }
    }
}
