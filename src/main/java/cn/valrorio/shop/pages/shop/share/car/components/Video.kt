/*
 * Renders a car-sharing video picker: a horizontal row of template preview cards, two rows of
 * action buttons and a text field for the car introduction. ShopShareCarComponentsVideoPage takes
 * a loosely typed params map and converts its entries through the as* helpers, which accept typed
 * objects, maps, JSON objects or arrays, and JSON text. It keeps the selected index and the
 * introduction text in local state, then forwards each change to the callbacks found in the map.
 * ShareCarVideoComponent clamps the selection, reveals previews in timed batches and scrolls the
 * row toward the selected card. Each card builds its poster CSS data from the item's template and
 * the shared render data, remembered under a key so it is rebuilt only when those inputs change.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import androidx.annotation.ColorRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.ProvideShareTemplateFont
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import cn.valrorio.shop.pages.shop.share.render.ShareTemplateFontFamily
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarVideoPreviewItem
import cn.valrorio.shop.services.createDefaultShareCarMappedData

import kotlinx.coroutines.delay

import org.json.JSONArray
import org.json.JSONObject

import kotlin.math.roundToInt

/**
 * Number of previews added per reveal step, and also the starting count for a non-empty list; for
 * example, 7 items start with 3 rendered, then 6, then 7.
 */
private const val VIDEO_BATCH_SIZE = 3

/**
 * Pause before each reveal step, so 7 items are fully rendered after two steps, roughly 200 ms.
 */
private const val VIDEO_BATCH_DELAY_MS = 100L

/**
 * Fallback card height in dp, used when an item's height is not positive; it is also the base for
 * widths derived from the design aspect ratio.
 */
private const val DEFAULT_VIDEO_PREVIEW_HEIGHT = 220

/**
 * Height of the preview row and of each card column; with the default 220 it gives 236, which
 * holds a preview box plus its 12 dp top band (232).
 */
private const val VIDEO_LIST_HEIGHT = DEFAULT_VIDEO_PREVIEW_HEIGHT + 16

private const val VIDEO_SELECTED_TOP_SPACE = 12

/**
 * Adapter for callers that only have a params map: it parses the items, keeps the selection and
 * the text locally, and wires each callback it finds in the map into ShareCarVideoComponent.
 */
@Composable
fun ShopShareCarComponentsVideoPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    val videoItemsValue = params["items"]
    // Parsed again only when the raw items value changes by equality; a JSON string, a list or a
    // JSONArray yields a list, and anything else yields an empty list.
    val videoItems = remember(videoItemsValue) { asVideoItems(videoItemsValue) }
    // The selection resets from params whenever the incoming selectedIndex or the parsed list
    // changes, so a local tap lasts only until either key changes; out-of-range values are
    // clamped, for example 5 with 3 items gives 2, and an empty list gives 0.
    val selectedIndexState = remember(params["selectedIndex"], videoItems) {
        mutableIntStateOf(coerceInVideoItems(asInt(params["selectedIndex"], 0), videoItems))
    }
    // Keyed on the whole params map, which compares by content, so a map with different content
    // resets the local text to its introduceText and drops any local edits the caller has not
    // echoed back.
    val introduceTextState = remember(params) {
        mutableStateOf(asString(params["introduceText"], ""))
    }
    // A missing value or one that is not a function leaves this null, so edits update only the
    // local state.
    val onIntroduceTextChange = params["onIntroduceTextChange"] as? ((String) -> Unit)
    // When this is null, taps still move the local selection but notify nobody.
    val handleItemClick = params["onItemClick"] as? ((Int) -> Unit)
    // Not remembered: any value that is not already ShareCarMappedData yields fresh default data
    // on every recomposition.
    val renderData = asShareCarMappedData(params["renderData"])
    // Updates the local selection first, so the highlighted card moves even without an
    // onItemClick, and then notifies the caller with the same index.
    val handleSelectedIndexChange: (Int) -> Unit = remember(selectedIndexState, handleItemClick) {
        { index: Int ->
            selectedIndexState.intValue = index
            handleItemClick?.invoke(index)
        }
    }
    val handleIntroduceTextChange: (String) -> Unit = remember(
        introduceTextState,
        onIntroduceTextChange,
    ) {
        { value: String ->
            introduceTextState.value = value
            onIntroduceTextChange?.invoke(value)
        }
    }
    // Every action entry in params that is not a no-argument function arrives here as a no-op.
    ShareCarVideoComponent(
        items = videoItems,
        renderData = renderData,
        selectedIndex = selectedIndexState.intValue,
        introduceText = introduceTextState.value,
        onItemClick = handleSelectedIndexChange,
        onFuzzyPriceClick = asVideoClickAction(params["onFuzzyPriceClick"]),
        onReplaceAudioClick = asVideoClickAction(params["onReplaceAudioClick"]),
        onReplaceImageClick = asVideoClickAction(params["onReplaceImageClick"]),
        onCustomBgClick = asVideoClickAction(params["onCustomBgClick"]),
        onIntroduceTextChange = handleIntroduceTextChange,
        onCustomFrontClick = asVideoClickAction(params["onCustomFrontClick"]),
        onCustomTailClick = asVideoClickAction(params["onCustomTailClick"]),
        onCustomFrontLongPress = asVideoClickAction(params["onCustomFrontLongPress"]),
        onCustomTailLongPress = asVideoClickAction(params["onCustomTailLongPress"]),
        onSwitchIntroduceClick = asVideoClickAction(params["onSwitchIntroduceClick"]),
        onCopyIntroduceClick = asVideoClickAction(params["onCopyIntroduceClick"]),
    )
}

/**
 * 车辆分享视频组件
 *
 * @param items 视频预览模板数据。
 * @param renderData 车辆分享渲染数据。
 * @param selectedIndex 当前选中的视频索引。
 * @param introduceText 车辆介绍文本。
 * @param onFuzzyPriceClick 模糊标价按钮点击回调。
 * @param onReplaceAudioClick 更换音乐按钮点击回调。
 * @param onReplaceImageClick 更换照片按钮点击回调。
 * @param onCustomBgClick 自定义背景按钮点击回调。
 * @param onIntroduceTextChange 车辆介绍文本变化回调。
 * @param onCustomFrontClick 自定义首段按钮点击回调。
 * @param onCustomTailClick 自定义尾段按钮点击回调。
 * @param onCustomFrontLongPress 自定义首段按钮长按回调。
 * @param onCustomTailLongPress 自定义尾段按钮长按回调。
 * @param onSwitchIntroduceClick 更换文案按钮点击回调。
 * @param onCopyIntroduceClick 复制文案按钮点击回调。
 */
@Composable
fun ShareCarVideoComponent(
    items: List<ShareCarVideoPreviewItem> = emptyList(),
    renderData: ShareCarMappedData = createDefaultShareCarMappedData(),
    selectedIndex: Int = 0,
    introduceText: String = "",
    modifier: Modifier = Modifier,
    onItemClick: (Int) -> Unit = {},
    onFuzzyPriceClick: () -> Unit = {},
    onReplaceAudioClick: () -> Unit = {},
    onReplaceImageClick: () -> Unit = {},
    onCustomBgClick: () -> Unit = {},
    onIntroduceTextChange: (String) -> Unit = {},
    onCustomFrontClick: () -> Unit = {},
    onCustomTailClick: () -> Unit = {},
    onCustomFrontLongPress: () -> Unit = {},
    onCustomTailLongPress: () -> Unit = {},
    onSwitchIntroduceClick: () -> Unit = {},
    onCopyIntroduceClick: () -> Unit = {},
) {
    // Shared with the LazyRow so that the scroll effect below can animate the same list.
    val listState = rememberLazyListState()
    // Clamped again because this component can be called directly with any index.
    val selectedVideoIndex = coerceInVideoItems(selectedIndex, items)
    // Content fingerprint of the items: a new list instance with identical fields keeps the same
    // signature, so the reveal progress is not reset; only whether templateData is present, not
    // what it holds, takes part.
    val itemsSignature = remember(items) {
        items.joinToString("|") { item ->
            "${item.id}_${item.templateIndex}_${item.imageUrl}_${item.width}_${item.height}_${item.designWidth}_${item.designHeight}_${item.templateData != null}"
        }
    }
    // Previews are revealed in batches of VIDEO_BATCH_SIZE.
    val renderedItemCountState = remember(itemsSignature) {
        // The starting count is min(3, size); for example, 2 items start fully rendered and the
        // reveal loop never runs.
        mutableIntStateOf(if (items.isEmpty()) 0 else VIDEO_BATCH_SIZE.coerceAtMost(items.size))
    }
    // Reruns when the list or the clamped selection changes. Lazy index 0 is the leading spacer,
    // so scrolling to selectedVideoIndex brings the item just before the selected card to the
    // start, which is the spacer when the first card is selected.
    LaunchedEffect(items, selectedVideoIndex) {
        if (items.isNotEmpty()) {
            listState.animateScrollToItem(selectedVideoIndex)
        }
    }
    // Reveal loop: every 100 ms it raises the count by up to three until all items render, for
    // example 3, 6, 8 for 8 items. When the effect restarts it continues from the current count,
    // because the state itself is recreated only when the signature changes.
    LaunchedEffect(itemsSignature, items.size) {
        while (renderedItemCountState.intValue < items.size) {
            delay(VIDEO_BATCH_DELAY_MS)
            renderedItemCountState.intValue =
                (renderedItemCountState.intValue + VIDEO_BATCH_SIZE)
                    .coerceAtMost(items.size)
        }
    }
    // Makes the selected card render at once even if the batch loop has not reached it: selecting
    // index 7 while 3 are shown sets the count to 8, and because cards render when index < count,
    // every earlier card renders too.
    LaunchedEffect(selectedVideoIndex, items.size) {
        if (items.isEmpty()) {
            renderedItemCountState.intValue = 0
        } else {
            val requiredCount = selectedVideoIndex + 1
            if (requiredCount > renderedItemCountState.intValue) {
                renderedItemCountState.intValue = requiredCount
            }
        }
    }
    // Supplies the share template font to the whole subtree, including the poster renderer and the
    // text field's style.
    ProvideShareTemplateFont {
        Column(
            modifier=modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colorResource(R.color.color_F0F0F0))
                    .padding(
                        top=6.dp,
                        bottom = 12.dp,
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // With no items, a loading placeholder of the same height as the row is shown
                // instead, so the buttons below keep their position.
                if (items.isEmpty()) {
                    ShareCarVideoEmpty()
                } else {
                    LazyRow(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(VIDEO_LIST_HEIGHT.dp),
                        state = listState,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        item(key = "video_leading_space") {
                            VideoLeadingSpace()
                        }
                        // Keyed by the item's id alone: keyed with the render data, a card was replaced when
                        // the car's cover or QR code arrived, and a tap pressed on it was dropped.
                        itemsIndexed(
                            items = items,
                            key = { _, item -> item.id },
                        ) { index, item ->
                            ShareCarVideoPreviewCard(
                                item = item,
                                selected = index == selectedVideoIndex,
                                renderPreview = index < renderedItemCountState.intValue,
                                renderData = renderData,
                                onClick = { onItemClick(index) },
                            )
                        }
                        item(key = "video_trailing_space") {
                            VideoTrailingSpace()
                        }
                    }
                }
                // Scrolls horizontally so that all four buttons stay reachable when they are wider
                // than the screen.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(start = 15.dp, top = 2.dp, end = 15.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    VideoActionButton(
                        text = "模糊标价",
                        onClick = onFuzzyPriceClick,
                    )
                    VideoActionButton(
                        text = "更换音乐",
                        modifier = Modifier.padding(start = 10.dp),
                        onClick = onReplaceAudioClick,
                    )
                    VideoActionButton(
                        text = "更换照片",
                        modifier = Modifier.padding(start = 10.dp),
                        onClick = onReplaceImageClick,
                    )
                    VideoActionButton(
                        text = "自定义背景",
                        modifier = Modifier.padding(start = 10.dp),
                        onClick = onCustomBgClick,
                    )
                }
            }
            Column(
                modifier = Modifier
                    .padding(start = 15.dp, top = 16.dp, end = 15.dp)
                    .fillMaxWidth()
                    .heightIn(min = 150.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(colorResource(R.color.color_F0F0F0)),
            ) {
                // Input longer than 2000 characters is cut before it reaches the callback, so a
                // long paste keeps only its first 2000 characters.
                VideoTextField(
                    value = introduceText,
                    onValueChange = { onIntroduceTextChange(it.take(2000)) },
                    placeholder = "填写车辆介绍...",
                    fontSize = 13f,
                    textColorRes = R.color.color_000000,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 150.dp)
                        .padding(start = 10.dp,top=8.dp,end=10.dp,bottom=8.dp),
                )
            }

            // The front and tail groups show a hint line below their buttons; the other two use
            // the default hint, which is drawn transparent so that all four groups keep the same
            // height against the bottom alignment.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 15.dp, top = 14.dp, end = 15.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Bottom,
            ) {
                VideoActionGroup(
                    text = "自定义首段",
                    hint = "长按自定义模板",
                    onClick = onCustomFrontClick,
                    onLongClick = onCustomFrontLongPress,
                )
                VideoActionGroup(
                    text = "自定义尾段",
                    modifier = Modifier.padding(start = 10.dp),
                    hint = "长按自定义模板",
                    onClick = onCustomTailClick,
                    onLongClick = onCustomTailLongPress,
                )
                VideoActionGroup(
                    text = "更换文案",
                    modifier = Modifier.padding(start = 10.dp),
                    onClick = onSwitchIntroduceClick,
                )
                VideoActionGroup(
                    text = "复制文案",
                    modifier = Modifier.padding(start = 10.dp),
                    onClick = onCopyIntroduceClick,
                )
            }
        }
    }
}

/**
 * One preview card: a fixed-height column whose top 12 dp band stays empty above a box that stacks
 * the poster render or a skeleton, a play icon for template-backed items, and a border when
 * selected. Taps go to onClick with no ripple.
 */
@Composable
internal fun ShareCarVideoPreviewCard(
    item: ShareCarVideoPreviewItem,
    selected: Boolean,
    renderPreview: Boolean,
    renderData: ShareCarMappedData,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both sizes fall back to derived defaults when the item carries non-positive values.
    val previewWidth = previewWidth(item)
    val previewHeight = previewHeight(item)
    val previewKey = videoStableKey(item, renderData)
    // Rebuilt when the stable key changes or when renderData is no longer equal to the previous
    // value, so render data changes that the key does not cover can also trigger a rebuild.
    val cssData = remember(previewKey, renderData) {
        buildVideoCssData(item, renderData)
    }
    // A preview is drawn only when there is something to render: a template, the item's own image,
    // or a shared image list. Without any of them the skeleton stays, even after the reveal
    // reaches this card.
    val hasRenderData = item.templateData != null ||
            item.imageUrl.isNotBlank() ||
            renderData.imgList.isNotEmpty()
    // Remembered so the click source survives recomposition; because the row keys cards by id, a
    // card keeps this source when the render data changes.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .height(VIDEO_LIST_HEIGHT.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The outer box is 12 dp taller than the preview; the preview, play icon and border are
        // all aligned to its bottom, which leaves the empty band on top.
        Box(
            modifier = Modifier
                .width(previewWidth.dp)
                .height((previewHeight + 12).dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .width(previewWidth.dp)
                    .height(previewHeight.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_FFFFFF)),
                contentAlignment = Alignment.TopCenter,
            ) {
                if (renderPreview && hasRenderData) {
                    // The card's dp width and height are passed as the render pixel size.
                    SharePosterTemplateRenderComponent(
                        cssData = cssData,
                        renderWidthPx = previewWidth.toFloat(),
                        renderHeightPx = previewHeight.toFloat(),
                    )
                } else {
                    ShareCarVideoSkeleton(previewWidth, previewHeight)
                }
            }
            // Only items that carry template data get the play icon, sized by playIconSize.
            if (item.templateData != null) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .width(previewWidth.dp)
                        .height(previewHeight.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        painter = painterResource(R.drawable.audio_play),
                        contentDescription = null,
                        modifier = Modifier.size(playIconSize(item).dp),
                    )
                }
            }
            // The border is drawn in a separate overlay box of the preview's size, so selection
            // does not change the preview's own layout.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .width(previewWidth.dp)
                        .height(previewHeight.dp)
                        .border(5.dp, Color(0xFF00C400), RoundedCornerShape(4.dp)),
                )
            }
        }
    }
}

/**
 * Placeholder with the card's exact size, shown until the preview is revealed or when there is no
 * data to render.
 */
@Composable
private fun ShareCarVideoSkeleton(width: Int, height: Int) {
    Column(
        modifier = Modifier
            .width(width.dp)
            .height(height.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .border(
                0.5.dp,
                colorResource(R.color.color_DCDCDC),
                RoundedCornerShape(4.dp),
            ),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "加载中...",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
        )
    }
}

/**
 * Stands in for the whole row when the list is empty; its height matches the row so the layout
 * does not jump.
 */
@Composable
private fun ShareCarVideoEmpty() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(VIDEO_LIST_HEIGHT.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "加载中...",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp,
        )
    }
}

/**
 * Borderless text field. The placeholder is drawn beneath the inner field only while the value is
 * blank, so text made only of whitespace still shows it.
 */
@Composable
private fun VideoTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    fontSize: Float,
    @ColorRes textColorRes: Int,
    modifier: Modifier = Modifier,
) {
    val textColor = colorResource(textColorRes)
    val placeholderColor = colorResource(R.color.color_A9A9A9)
    // The font size passes through the display service's scaling before it becomes sp.
    val textSize = getDisplayService().getFontSize(fontSize).sp
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = TextStyle(
            color = textColor,
            fontSize = textSize,
            fontFamily = ShareTemplateFontFamily,
        ),
        cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        fontSize = textSize,
                        overflow = TextOverflow.Ellipsis,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
                innerTextField()
            }
        },
    )
}

/**
 * A button with a hint line below it. The default hint "-" counts as a placeholder: it is still
 * laid out but drawn transparent, so groups with and without hints share one height.
 */
@Composable
private fun VideoActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        VideoActionButton(
            text = text,
            onClick = onClick,
            onLongClick = onLongClick,
        )
        val isPlaceholder = hint == "-"
        Text(
            text = hint,
            modifier = Modifier.padding(top = 1.dp),
            fontSize = getDisplayService().getFontSize(10f).sp,
            color = if (isPlaceholder) {
                Color.Transparent
            } else {
                colorResource(R.color.color_A9A9A9)
            },
        )
    }
}

/**
 * Compact bordered button whose background switches to the pressed color while its interaction
 * source reports a press. Without a long-press handler it uses plain clickable; with one it uses
 * combinedClickable.
 */
@Composable
private fun VideoActionButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null,
) {
    val shape = RoundedCornerShape(4.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val clickModifier = if (onLongClick == null) {
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = onClick,
        )
    } else {
        Modifier.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            onLongClick = onLongClick,
            onClick = onClick,
        )
    }
    val backgroundColor = colorResource(
        id = if (isPressed) {
            R.color.color_pressed
        } else {
            R.color.color_FFFFFF
        },
    )
    Row(
        modifier = modifier
            .height(23.dp)
            .clip(shape)
            .background(backgroundColor)
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
                shape = shape,
            )
            .then(clickModifier)
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            color = colorResource(R.color.color_000000),
            fontSize = getDisplayService().getFontSize(11f).sp,
            style = TextStyle(
                platformStyle = PlatformTextStyle(
                    includeFontPadding = false,
                ),
            ),
        )
    }
}

@Composable
private fun VideoLeadingSpace() {
}

@Composable
private fun VideoTrailingSpace() {
}

/**
 * Maps any index into the list's range, for example -1 to 0; an empty list gives 0, so callers
 * must check for emptiness before indexing with the result.
 */
private fun coerceInVideoItems(index: Int, items: List<ShareCarVideoPreviewItem>): Int {
    return if (items.isEmpty()) {
        0
    } else {
        index.coerceIn(0, items.lastIndex)
    }
}

/**
 * Uses item.width when positive; otherwise 220 times designWidth/designHeight, so 750×1500 gives
 * 110. A design height that is not positive uses the ratio 0.5, which also gives 110. The result
 * is never below 56.
 */
private fun previewWidth(item: ShareCarVideoPreviewItem): Int {
    return item.width.takeIf { it > 0 } ?: (
            DEFAULT_VIDEO_PREVIEW_HEIGHT *
                    if (item.designHeight > 0) {
                        item.designWidth.toFloat() / item.designHeight.toFloat()
                    } else {
                        0.5f
                    }
            ).roundToInt().coerceAtLeast(56)
}

/**
 * The item's height when positive, otherwise 220.
 */
private fun previewHeight(item: ShareCarVideoPreviewItem): Int {
    return item.height.takeIf { it > 0 } ?: DEFAULT_VIDEO_PREVIEW_HEIGHT
}

/**
 * The play icon is 40% of the card width, clamped to 24..48; a card 110 wide gets 44.
 */
private fun playIconSize(item: ShareCarVideoPreviewItem): Int {
    val size = previewWidth(item)
    return (size * 0.4f).roundToInt().coerceIn(24, 48)
}

/**
 * Builds the renderer input from the item's poster template text, its design size with fallbacks
 * of 750×1500, the cover URL and the placeholder value map.
 */
private fun buildVideoCssData(
    item: ShareCarVideoPreviewItem,
    renderData: ShareCarMappedData,
): PosterCssData {
    val templateData = item.templateData
    // Only the "poster" entry is used; a missing template or key ends up as an empty template
    // string.
    val posterTemplate = templateData?.values?.get("poster")
    val templateJson = asVideoTemplateJson(posterTemplate)
    val designWidth = item.designWidth.takeIf { it > 0 } ?: 750
    val designHeight = item.designHeight.takeIf { it > 0 } ?: 1500
    val coverImage = videoItemImageUrl(item, renderData)
    val templateDataMap = buildVideoTemplateValueMap(item, renderData)
    return buildTemplateCssData(
        payload = BuildTemplateCssPayload(
            templateJson,
            designWidth,
            designHeight,
            coverImage,
            templateDataMap,
            false,
        ),
    )
}

/**
 * Flat map from dotted and indexed keys to the strings that template placeholders take;
 * linkedMapOf keeps the keys in insertion order.
 */
private fun buildVideoTemplateValueMap(
    item: ShareCarVideoPreviewItem,
    renderData: ShareCarMappedData,
): Map<String, String> {
    val values = linkedMapOf<String, String>()
    val coverImage = videoItemImageUrl(item, renderData)
    // Fills at least 20 image slots, so templates that refer to imgList[0] through imgList[19]
    // always find a key. A blank slot 0 falls back to the cover URL and other blank slots stay
    // empty; for example, 2 images give two filled entries and 18 empty ones.
    repeat(maxOf(20, renderData.imgList.size)) { index ->
        val image = renderData.imgList.getOrNull(index).orEmpty()
        val fallback = if (index == 0) coverImage else ""
        values["imgList[$index]"] = image.ifBlank { fallback }
    }
    values["qr.url"] = renderData.qr.url
    values["shop.storeName"] = renderData.shop.storeName
    values["shop.storePortrait"] = renderData.shop.storePortrait
    values["shop.uinfo.nickname"] = renderData.shop.uinfo.nickname
    values["shop.uinfo.phone"] = renderData.shop.uinfo.phone
    values["shop.uinfo.portraitUrl"] = renderData.shop.uinfo.portraitUrl
    values["car.pinpai"] = renderData.car.pinpai
    values["car.chexing"] = renderData.car.chexing
    values["car.niankuan"] = renderData.car.niankuan
    // Joins brand and model with a space and skips blank parts, so a brand with no model gives
    // just the brand.
    values["car.carSystem"] = listOf(renderData.car.pinpai, renderData.car.chexing)
        .filter { it.isNotBlank() }
        .joinToString(" ")
    values["car.licenceDate"] = renderData.car.licenceDate
    values["car.mileage"] = renderData.car.mileage
    values["car.price"] = renderData.car.price
    values["car.priceLabel"] = renderData.car.priceLabel
    values["car.posterPriceWanOrBlank"] = renderData.car.posterPriceWanOrBlank
    values["car.posterPriceWanYuanOrBlank"] = renderData.car.posterPriceWanYuanOrBlank
    values["car.posterPriceTagText"] = renderData.car.posterPriceTagText
    return values
}

/**
 * Cover URL resolution: the item's own image first, then the first shared image, otherwise an
 * empty string.
 */
private fun videoItemImageUrl(
    item: ShareCarVideoPreviewItem,
    renderData: ShareCarMappedData,
): String {
    return item.imageUrl.ifBlank { renderData.imgList.firstOrNull().orEmpty() }
}

/**
 * The preview key mixes item fields with the resolved cover URL and the QR URL. A card's CSS data
 * is rebuilt when shared render data changes its cover or QR code, not only when the item changes.
 */
private fun videoStableKey(
    item: ShareCarVideoPreviewItem,
    renderData: ShareCarMappedData,
): String {
    return listOf(
        item.id,
        item.templateIndex,
        item.designWidth,
        item.designHeight,
        item.imageUrl,
        item.width,
        item.height,
        videoItemImageUrl(item, renderData),
        renderData.qr.url,
    ).joinToString("_")
}

/**
 * Accepts a Kotlin list, a JSONArray or JSON array text. Entries that cannot be converted are
 * dropped, and each surviving entry keeps its original position as the default for id and
 * templateIndex.
 */
private fun asVideoItems(value: Any?): List<ShareCarVideoPreviewItem> {
    return when (val parsedValue = parseVideoJsonValue(value)) {
        is List<*> -> parsedValue.mapIndexedNotNull { index, item -> asVideoItem(item, index) }
        is JSONArray -> buildList {
            for (index in 0 until parsedValue.length()) {
                asVideoItem(parsedValue.opt(index), index)?.let(::add)
            }
        }

        else -> emptyList()
    }
}

/**
 * Typed items pass through unchanged, while maps and JSON objects are read field by field. Design
 * size defaults to 750×1500 and height to 220 when it is absent or not positive. Width falls back
 * to the value derived from the design ratio and height, for example 110 for 750×1500 at 220.
 */
private fun asVideoItem(value: Any?, index: Int): ShareCarVideoPreviewItem? {
    if (value is ShareCarVideoPreviewItem) return value
    val map = asVideoMap(value) ?: return null
    val designWidth = asInt(map["designWidth"], 750)
    val designHeight = asInt(map["designHeight"], 1500)
    val height = asInt(map["height"], DEFAULT_VIDEO_PREVIEW_HEIGHT)
        .takeIf { it > 0 }
        ?: DEFAULT_VIDEO_PREVIEW_HEIGHT
    return ShareCarVideoPreviewItem(
        id = asInt(map["id"], index),
        templateIndex = asInt(map["templateIndex"], index),
        designWidth = designWidth,
        designHeight = designHeight,
        templateData = asPosterPresetTemplateData(map["templateData"]),
        imageUrl = asString(map["imageUrl"]),
        width = asInt(
            map["width"],
            calculateVideoPreviewWidth(designWidth, designHeight, height),
        ).takeIf { it > 0 } ?: calculateVideoPreviewWidth(designWidth, designHeight, height),
        height = height,
    )
}

/**
 * Scales the design aspect ratio to the preview height with a floor of 56, for example 220 ×
 * 1080/1920 = 123.75, which rounds to 124. Any non-positive input gives 106.
 */
private fun calculateVideoPreviewWidth(
    designWidth: Int,
    designHeight: Int,
    previewHeight: Int,
): Int {
    return if (designWidth > 0 && designHeight > 0 && previewHeight > 0) {
        (previewHeight.toDouble() * designWidth.toDouble() / designHeight.toDouble())
            .roundToInt()
            .coerceAtLeast(56)
    } else {
        106
    }
}

/**
 * Typed data passes through unchanged. Otherwise every non-null entry, "size" included, goes into
 * values, and size is also parsed on its own, with a missing width or height becoming 0.
 */
private fun asPosterPresetTemplateData(value: Any?): PosterPresetTemplateData? {
    if (value is PosterPresetTemplateData) return value
    val map = asVideoMap(value) ?: return null
    val sizeMap = asVideoMap(map["size"])
    return PosterPresetTemplateData(
        size = sizeMap?.let {
            PosterTemplateSize(
                width = asInt(it["width"], 0),
                height = asInt(it["height"], 0),
            )
        },
        values = map.mapNotNull { (key, value) -> value?.let { key to it } }.toMap(),
    )
}

/**
 * Turns the poster entry into JSON text: objects and maps are serialized, strings are trimmed, and
 * null, JSON null or any other type gives an empty string.
 */
private fun asVideoTemplateJson(value: Any?): String {
    return when (value) {
        null, JSONObject.NULL -> ""
        is JSONObject -> value.toString()
        is Map<*, *> -> JSONObject(value).toString()
        is String -> value.trim()
        else -> ""
    }
}

private fun asShareCarMappedData(value: Any?): ShareCarMappedData {
    return value as? ShareCarMappedData ?: createDefaultShareCarMappedData()
}

/**
 * Only strings whose trimmed text starts with { or [ are parsed. A parse failure, or any other
 * string, returns the original value unchanged, which callers then treat as neither a list nor a
 * map.
 */
private fun parseVideoJsonValue(value: Any?): Any? {
    if (value !is String) return value
    val text = value.trim()
    if (text.isEmpty()) return value
    return if (text.startsWith("{") || text.startsWith("[")) {
        try {
            if (text.startsWith("{")) JSONObject(text) else JSONArray(text)
        } catch (e: Exception) {
            value
        }
    } else {
        value
    }
}

/**
 * Normalizes maps, JSON objects and JSON object text to a map and turns JSON null entries into
 * Kotlin null; anything else gives null.
 */
private fun asVideoMap(value: Any?): Map<String, Any?>? {
    val parsedValue = parseVideoJsonValue(value)
    return when (parsedValue) {
        is Map<*, *> -> parsedValue as Map<String, Any?>
        is JSONObject -> buildMap {
            parsedValue.keys().forEach { key ->
                val item = parsedValue.opt(key)
                put(key, if (item == JSONObject.NULL) null else item)
            }
        }

        else -> null
    }
}

/**
 * Strings pass through and numbers and booleans become text, so 12.0 gives "12.0"; null, JSON null
 * and any other type give the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    return when (value) {
        null, JSONObject.NULL -> defaultValue
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

/**
 * Numbers are truncated toward zero, so 3.9 gives 3. Strings are parsed as a double first, so
 * "220.5" gives 220, and unparseable strings or other types give the default.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int {
    return when (value) {
        is Int -> value
        is Long -> value.toInt()
        is Double -> value.toInt()
        is Float -> value.toInt()
        is Number -> value.toInt()
        is String -> value.toDoubleOrNull()?.toInt() ?: defaultValue
        else -> defaultValue
    }
}

/**
 * Any value that is not a no-argument function becomes a no-op, so call sites never need a null
 * check.
 */
@Suppress("UNCHECKED_CAST")
private fun asVideoClickAction(value: Any?): () -> Unit {
    return value as? (() -> Unit) ?: {}
}
