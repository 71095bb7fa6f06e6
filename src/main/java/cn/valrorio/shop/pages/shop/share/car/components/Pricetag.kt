/*
 * Renders the price-tag area of the car share page. The page entry turns a loosely typed params
 * map into typed values, plus local state for the selection and the two text fields, and passes
 * them to ShareCarPricetagComponent. That composable scrolls the selected card into view and lays
 * out a row of preview cards, the action buttons and two text fields. Each card draws either a
 * custom poster template or a CSS poster built by buildTemplateCssData, and both are fed by a flat
 * placeholder-to-value map built from ShareCarMappedData. The converters at the bottom accept JSON
 * strings, JSONObject/JSONArray or Maps and build preview items, template data, poster documents,
 * nodes and CSS from them.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import cn.valrorio.shop.services.ShareCarMappedData
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import cn.valrorio.shop.pages.shop.share.render.ProvideShareTemplateFont
import cn.valrorio.shop.services.ShareCarPricetagPreviewItem
import cn.valrorio.shop.services.createDefaultShareCarMappedData
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.shop.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.pages.shop.share.render.ShareTemplateFontFamily
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.PlatformTextStyle
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.PosterTemplateNode
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import cn.valrorio.shop.pages.shop.share.render.PosterTemplateCss
import cn.valrorio.shop.pages.shop.share.render.PosterTemplateDocument
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cn.valrorio.common.models.asBoolean
import cn.valrorio.common.models.asInt
import cn.valrorio.common.models.asString

private const val DEFAULT_PRICETAG_PREVIEW_HEIGHT = 220

private const val PRICETAG_ITEM_SPACING = 15

private const val PRICETAG_LIST_HEIGHT = 238

private const val PRICETAG_PREVIEW_TOP = 12f

private const val PRICETAG_SELECTED_FRAME_TOP = 12f

private const val PRICETAG_SELECTED_BORDER_WIDTH = 5f

private const val PRICETAG_LIST_START_PADDING = 30

/**
 * 参数说明
 *
 * - `items`: 价签预览项。
 * - `renderData`: 主预览渲染数据。
 * - `selectedIndex`: 当前选中项下标，默认 `0`。
 * - `perItemRenderDataList`: 每个价签项独立生成预览图时使用的数据列表。
 * - `exportNodeId`: 主预览区域导出使用的节点标识。
 * - `customText`: 自定义文案输入框展示内容。
 * - `introduceText`: 批量简介项使用的介绍文本。
 * - `showShoufuButton`: 是否显示“模糊价格”入口按钮，默认 `false`。
 * - `showImageButton`: 是否显示“换图”按钮，默认 `false`。
 * - `showConfigButton`: 是否显示“配置”按钮，默认 `false`。
 * - `showCustomTextButton`: 是否显示“自定义文字”按钮，默认 `false`。
 * - `showCustomInput`: 是否显示自定义文案输入框，默认 `false`。
 * - `onItemClick`: 点击价签项时的回调，参数为点击的下标。
 * - `onFuzzyPriceClick`: 点击“模糊价格”按钮时的回调。
 * - `onShowDownPaymentClick`: 点击“相关参数”按钮时的回调。
 * - `onReplaceImageClick`: 点击“换图”按钮时的回调。
 * - `onReplaceConfigClick`: 点击“配置”按钮时的回调。
 * - `onCustomTextClick`: 点击“自定义文字”按钮时的回调。
 * - `onCustomTextChange`: 自定义文案内容变化时的回调。
 * - `onBatchDownloadClick`: 点击“批量下载”按钮时的回调。
 * - `onDesignClick`: 点击“设计”按钮时的回调。
 *
 * 高级参数说明
 *
 * - `onIntroduceTextChange`: 批量简介框内容变化时的回调。
 * - `onCustomFrontClick`: 点击“字段标题”按钮时的回调。
 * - `onCustomTailClick`: 点击“字段后缀”按钮时的回调。
 * - `onCustomFrontLongPress`: 长按“字段标题”按钮时的回调。
 * - `onCustomTailLongPress`: 长按“字段后缀”按钮时的回调。
 * - `onSwitchIntroduceClick`: 点击“切换简介”标签时的回调。
 * - `onCopyIntroduceClick`: 点击“复制简介”标签时的回调。
 */
@Composable
fun ShopShareCarComponentsPricetagPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> }
) {
    // Parsing reruns only when the raw items value stops being equal to the previous one. A List,
    // a JSONArray or a JSON array string are all accepted, and any other value gives an empty
    // list.
    val items = remember(params["items"]) { params["items"].asPricetagItems() }
    // The selection state is rebuilt whenever the incoming index or the parsed items change, so a
    // new params index overrides a selection the user made locally. The value is clamped, so 7
    // with three items becomes 2 and an empty list gives 0.
    val selectedIndex = remember(params["selectedIndex"], items) { mutableIntStateOf(params["selectedIndex"].asInt(0).coerceInItems(items)) }
    // Both text states are keyed on the whole params map. Any params value unequal to the previous
    // one drops the user's local edits and restores the passed text.
    val customText = remember(params) { mutableStateOf(params["customText"].asString()) }
    val introduceText = remember(params) { mutableStateOf(params["introduceText"].asString()) }
    // A value that is not a function becomes null, and the matching handler below then only
    // updates local state.
    val onItemClick = params["onItemClick"] as? ((Int) -> Unit)
    val onCustomTextChange = params["onCustomTextChange"] as? ((String) -> Unit)
    val onIntroduceTextChange = params["onIntroduceTextChange"] as? ((String) -> Unit)
    // A renderData that is not a ShareCarMappedData instance is replaced by default data rather
    // than parsed. In the list, elements of other types are dropped, which moves each later
    // element down one index relative to the items.
    val renderData = params["renderData"].asShareCarMappedData()
    val perItemRenderDataList = params["perItemRenderDataList"].asShareCarMappedDataList()
    // Reading intValue here subscribes this composition to selection changes, so a click
    // recomposes the row with the new highlight.
    val selectedIndexState = selectedIndex.intValue
    val exportNodeId = params["exportNodeId"].asString()
    val showShoufuButton = params["showShoufuButton"].asBoolean()
    val showImageButton = params["showImageButton"].asBoolean()
    val showConfigButton = params["showConfigButton"].asBoolean()
    val showCustomTextButton = params["showCustomTextButton"].asBoolean()
    val showCustomInput = params["showCustomInput"].asBoolean()
    val customTextState = customText.value
    val introduceTextState = introduceText.value
    // The handler stores the clamped index but passes the raw index to the caller. With three
    // items, a click reported as 5 stores 2 and invokes onItemClick(5). The lambda is remembered
    // on its captures so it is not rebuilt on every recomposition.
    val handleItemClick: (Int) -> Unit = remember(selectedIndex, items, onItemClick) {
        {
            selectedIndex.intValue = it.coerceInItems(items)
            onItemClick?.invoke(it)
        }
    }
    // Each optional action goes through asPricetagClickAction, so a missing or non-function entry
    // becomes a no-op instead of failing.
    val handleFuzzyPriceClick = asPricetagClickAction(params["onFuzzyPriceClick"])
    val handleShowDownPaymentClick = asPricetagClickAction(params["onShowDownPaymentClick"])
    val handleReplaceImageClick = asPricetagClickAction(params["onReplaceImageClick"])
    val handleReplaceConfigClick = asPricetagClickAction(params["onReplaceConfigClick"])
    val handleCustomTextClick = asPricetagClickAction(params["onCustomTextClick"])
    // Local state is written before the caller is told, so the field shows each keystroke even
    // when the caller ignores the change. The introduction handler below follows the same order.
    val handleCustomTextChange: (String) -> Unit = remember(customText, onCustomTextChange) {
        {
            customText.value = it
            onCustomTextChange?.invoke(it)
        }
    }
    val handleBatchDownloadClick = asPricetagClickAction(params["onBatchDownloadClick"])
    val handleDesignClick = asPricetagClickAction(params["onDesignClick"])
    val handleIntroduceTextChange: (String) -> Unit = remember(introduceText, onIntroduceTextChange) {
        {
            introduceText.value = it
            onIntroduceTextChange?.invoke(it)
        }
    }
    // The six advanced actions are converted inline, so they are not remembered and are rebuilt on
    // every recomposition.
    ShareCarPricetagComponent(
        items = items,
        renderData = renderData,
        perItemRenderDataList = perItemRenderDataList,
        selectedIndex = selectedIndexState,
        exportNodeId = exportNodeId,
        showShoufuButton = showShoufuButton,
        showImageButton = showImageButton,
        showConfigButton = showConfigButton,
        showCustomTextButton = showCustomTextButton,
        showCustomInput = showCustomInput,
        customText = customTextState,
        introduceText = introduceTextState,
        onItemClick = handleItemClick,
        onFuzzyPriceClick = handleFuzzyPriceClick,
        onShowDownPaymentClick = handleShowDownPaymentClick,
        onReplaceImageClick = handleReplaceImageClick,
        onReplaceConfigClick = handleReplaceConfigClick,
        onCustomTextClick = handleCustomTextClick,
        onCustomTextChange = handleCustomTextChange,
        onBatchDownloadClick = handleBatchDownloadClick,
        onDesignClick = handleDesignClick,
        onIntroduceTextChange = handleIntroduceTextChange,
        onCustomFrontClick = asPricetagClickAction(params["onCustomFrontClick"]),
        onCustomTailClick = asPricetagClickAction(params["onCustomTailClick"]),
        onCustomFrontLongPress = asPricetagClickAction(params["onCustomFrontLongPress"]),
        onCustomTailLongPress = asPricetagClickAction(params["onCustomTailLongPress"]),
        onSwitchIntroduceClick = asPricetagClickAction(params["onSwitchIntroduceClick"]),
        onCopyIntroduceClick = asPricetagClickAction(params["onCopyIntroduceClick"])
    )
}

// Share car pricetag composable: lays out the pricetag preview, keeps the selected item in view
// and forwards its callbacks to the content.
@Composable
fun ShareCarPricetagComponent(
    items: List<ShareCarPricetagPreviewItem> = emptyList(),
    renderData: ShareCarMappedData = createDefaultShareCarMappedData(),
    perItemRenderDataList: List<ShareCarMappedData> = emptyList(),
    selectedIndex: Int = 0,
    exportNodeId: String = "",
    showShoufuButton: Boolean = false,
    showImageButton: Boolean = false,
    showConfigButton: Boolean = false,
    showCustomTextButton: Boolean = false,
    showCustomInput: Boolean = false,
    customText: String = "",
    introduceText: String = "",
    modifier: Modifier = Modifier,
    onItemClick: (Int) -> Unit = {},
    onFuzzyPriceClick: () -> Unit = {},
    onShowDownPaymentClick: () -> Unit = {},
    onReplaceImageClick: () -> Unit = {},
    onReplaceConfigClick: () -> Unit = {},
    onCustomTextClick: () -> Unit = {},
    onCustomTextChange: (String) -> Unit = {},
    onBatchDownloadClick: () -> Unit = {},
    onDesignClick: () -> Unit = {},
    onIntroduceTextChange: (String) -> Unit = {},
    onCustomFrontClick: () -> Unit = {},
    onCustomTailClick: () -> Unit = {},
    onCustomFrontLongPress: () -> Unit = {},
    onCustomTailLongPress: () -> Unit = {},
    onSwitchIntroduceClick: () -> Unit = {},
    onCopyIntroduceClick: () -> Unit = {},
) {
    // The list always starts at the first card, and the effect below moves it to the selection
    // afterwards.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = 0, initialFirstVisibleItemScrollOffset = 0)
    // Clamped again because this composable can be called directly with any index, not only
    // through the page entry.
    val safeSelectedIndex = selectedIndex.coerceInItems(items)
    // The effect restarts when the items or the clamped index change, and Compose cancels a scroll
    // that is still animating. The emptiness check is needed because coerceInItems returns 0 for
    // an empty list, and index 0 is not valid there.
    LaunchedEffect(items, safeSelectedIndex) {
        if (items.isNotEmpty()) {
            // With a designHeight of 400, selecting index 3 scrolls to 3. With 1060 or 0, it
            // scrolls to 2. Selecting index 0 always scrolls to 0, because the previous index is
            // clamped at zero.
            val tallItem = items[safeSelectedIndex]
            // Short items scroll to themselves; others scroll to the previous item so the neighbour stays visible
            val targetIndex = if (tallItem.designHeight in 1..549) safeSelectedIndex else (safeSelectedIndex - 1).coerceAtLeast(0)
            listState.animateScrollToItem(targetIndex)
        }
    }
    // The whole content is composed inside ProvideShareTemplateFont, so every child sits within
    // what it provides.
    ProvideShareTemplateFont {
        ShareCarPricetagComponentContent(
            modifier = modifier,
            showCustomInput = showCustomInput,
            customText = customText,
            onCustomTextChange = onCustomTextChange,
            onCustomTextClick = onCustomTextClick,
            items = items,
            listState = listState,
            renderData = renderData,
            perItemRenderDataList = perItemRenderDataList,
            safeSelectedIndex = safeSelectedIndex,
            exportNodeId = exportNodeId,
            onItemClick = onItemClick,
            onFuzzyPriceClick = onFuzzyPriceClick,
            showShoufuButton = showShoufuButton,
            onShowDownPaymentClick = onShowDownPaymentClick,
            showImageButton = showImageButton,
            onReplaceImageClick = onReplaceImageClick,
            showConfigButton = showConfigButton,
            onReplaceConfigClick = onReplaceConfigClick,
            showCustomTextButton = showCustomTextButton,
            onBatchDownloadClick = onBatchDownloadClick,
            onDesignClick = onDesignClick,
            introduceText = introduceText,
            onIntroduceTextChange = onIntroduceTextChange,
            onCustomFrontClick = onCustomFrontClick,
            onCustomFrontLongPress = onCustomFrontLongPress,
            onCustomTailClick = onCustomTailClick,
            onCustomTailLongPress = onCustomTailLongPress,
            onSwitchIntroduceClick = onSwitchIntroduceClick,
            onCopyIntroduceClick = onCopyIntroduceClick
        )
    }
}

/**
 * Lays out, top to bottom, the price-tag carousel on a grey band, the price-tag actions, the
 * optional custom-text field, the description field and a scrolling row of text actions.
 */
@Composable
private fun ShareCarPricetagComponentContent(
    modifier: Modifier,
    showCustomInput: Boolean,
    customText: String,
    onCustomTextChange: (String) -> Unit,
    onCustomTextClick: () -> Unit,
    items: List<ShareCarPricetagPreviewItem>,
    listState: LazyListState,
    renderData: ShareCarMappedData,
    perItemRenderDataList: List<ShareCarMappedData>,
    safeSelectedIndex: Int,
    exportNodeId: String,
    onItemClick: (Int) -> Unit,
    onFuzzyPriceClick: () -> Unit,
    showShoufuButton: Boolean,
    onShowDownPaymentClick: () -> Unit,
    showImageButton: Boolean,
    onReplaceImageClick: () -> Unit,
    showConfigButton: Boolean,
    onReplaceConfigClick: () -> Unit,
    showCustomTextButton: Boolean,
    onBatchDownloadClick: () -> Unit,
    onDesignClick: () -> Unit,
    introduceText: String,
    onIntroduceTextChange: (String) -> Unit,
    onCustomFrontClick: () -> Unit,
    onCustomFrontLongPress: () -> Unit,
    onCustomTailClick: () -> Unit,
    onCustomTailLongPress: () -> Unit,
    onSwitchIntroduceClick: () -> Unit,
    onCopyIntroduceClick: () -> Unit,
) {
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // The grey band holds the card row and the first action row together, so both share one
        // background and vertical padding.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(colorResource(R.color.color_F0F0F0))
                .padding(top = 3.dp, bottom = 8.dp)
        ) {
            // The empty notice is 238dp tall, the same as a card, so the band keeps its height
            // when items arrive or disappear.
            if (items.isEmpty()) {
                ShareCarPricetagEmpty()
            } else {
                // Each card renders with its own data when the caller gives one per item.
                LazyRow(state = listState, modifier = Modifier.fillMaxWidth()) {
                    // The cards have no keys, so they are identified by position. If the items are
                    // reordered, state remembered inside a card stays with its index, not with its
                    // item.
                    itemsIndexed(items) { index, item ->
                        ShareCarPricetagPreviewCard(
                            item = item,
                            data = perItemRenderDataList.getOrNull(index) ?: renderData,
                            selected = index == safeSelectedIndex,
                            exportNodeId = exportNodeId,
                            onClick = { onItemClick(index) },
                            modifier = Modifier.padding(horizontal = 5.dp)
                        )
                    }
                }
            }
            // Every button after the first has 10dp start padding; the row scrolls sideways.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(start = 15.dp, top = 8.dp, end = 15.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The first and the last two buttons are always shown, and the middle four depend
                // on their show flags. Only the first has no start padding, so the gaps stay even
                // whichever flags are off.
                PricetagActionButton(text = "模糊标价", onClick = onFuzzyPriceClick)
                if (showShoufuButton) {
                    PricetagActionButton(text = "显示首付", modifier = Modifier.padding(start = 10.dp), onClick = onShowDownPaymentClick)
                }
                if (showImageButton) {
                    PricetagActionButton(text = "更换照片", modifier = Modifier.padding(start = 10.dp), onClick = onReplaceImageClick)
                }
                if (showConfigButton) {
                    PricetagActionButton(text = "更换配置", modifier = Modifier.padding(start = 10.dp), onClick = onReplaceConfigClick)
                }
                if (showCustomTextButton) {
                    PricetagActionButton(text = "自定义文字", modifier = Modifier.padding(start = 10.dp), onClick = onCustomTextClick)
                }
                PricetagActionButton(text = "设计价签", modifier = Modifier.padding(start = 10.dp), onClick = onDesignClick)
                PricetagActionButton(text = "批量下载", modifier = Modifier.padding(start = 10.dp), onClick = onBatchDownloadClick)
            }
        }
        // The custom-text field reads and writes the text that the page entry holds in state,
        // through onCustomTextChange.
        if (showCustomInput) {
            PricetagTextField(
                customText,
                onCustomTextChange,
                "填写自定义文字...",
                13f,
                R.color.color_000000,
                Modifier
                    .padding(start = 15.dp, end = 15.dp, top = 15.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(5.dp))
                    .background(colorResource(R.color.color_F0F0F0))
                    .padding(7.5.dp)
            )
        }
        // The clip and background sit on the fixed 150dp container, so the grey rounded box stays
        // 150dp tall however much text the field holds.
        Column(
            modifier = Modifier
                .padding(start = 15.dp, end = 15.dp, top = 15.dp)
                .fillMaxWidth()
                .height(150.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(colorResource(R.color.color_F0F0F0))
        ) {
            PricetagTextField(
                introduceText,
                onIntroduceTextChange,
                "填写车辆介绍...",
                13f,
                R.color.color_000000,
                Modifier
                    .fillMaxWidth()
                    .height(150.dp)
                    .padding(7.5.dp)
            )
        }
        // Only the head and tail groups take a long-press and show a hint.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = 15.dp, end = 15.dp, top = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Bottom
        ) {
            // The first two groups pass onLongClick, so their buttons use combinedClickable. The
            // last two get plain clickable.
            PricetagActionGroup(text = "自定义首文", hint = "长按自定义模板", onClick = onCustomFrontClick, onLongClick = onCustomFrontLongPress)
            PricetagActionGroup(text = "自定义尾文", modifier = Modifier.padding(start = 10.dp), hint = "长按自定义模板", onClick = onCustomTailClick, onLongClick = onCustomTailLongPress)
            PricetagActionGroup(text = "更换文案", modifier = Modifier.padding(start = 10.dp), onClick = onSwitchIntroduceClick)
            PricetagActionGroup(text = "复制文案", modifier = Modifier.padding(start = 10.dp), onClick = onCopyIntroduceClick)
        }
    }
}

/**
 * Draws one price-tag card. A 238dp touch target holds a white preview shifted 12dp down, with a
 * green border laid over it when the card is selected. The preview is a skeleton when there is
 * nothing to draw, a custom template when the item is of the custom type and has template data,
 * and a CSS poster otherwise.
 */
@Composable
internal fun ShareCarPricetagPreviewCard(
    item: ShareCarPricetagPreviewItem,
    data: ShareCarMappedData,
    selected: Boolean,
    exportNodeId: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The width follows the design aspect ratio at a height of 220, so a 750x1060 design gives
    // 156dp. The height comes from previewHeight.
    val previewWidth = item.previewWidth()
    val previewHeight = previewHeight(item)
    // An item whose type is "custom" but has no templateData takes the CSS-poster branch instead.
    val useCustomTemplate = item.templateType == "custom" && item.templateData != null
    // The value map is rebuilt whenever the item or the data change, and the custom-template
    // branch uses it.
    val pricetagValueMap = remember(item, data) { item.buildPricetagTemplateValueMap(data) }
    // The CSS data is keyed on both the string key and data itself. Any change that makes data
    // unequal rebuilds it, even when the key string stays the same.
    val cssData = remember(item.pricetagCssStableKey(data), data) { item.buildPricetagCssData(data) }
    // The skeleton is shown only when all three sources are missing: no template, a blank imageUrl
    // and no images in the data.
    val isEmptyPreview = item.templateData == null && item.imageUrl.isBlank() && data.imgList.isEmpty()
    // The 238dp height is the 12dp offset plus the 220dp preview plus 6dp of room below. With
    // indication set to null, a click gives no ripple.
    Box(
        modifier = modifier
            .width(previewWidth.dp)
            .height(238.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            modifier = Modifier
                .offset(y = 12.dp)
                .width(previewWidth.dp)
                .height(previewHeight.dp)
                .background(colorResource(R.color.color_FFFFFF)),
            contentAlignment = Alignment.TopStart,
        ) {
            if (isEmptyPreview) {
                ShareCarPricetagSkeleton(
                    previewWidth,
                    previewHeight,
                )
            } else {
                if (useCustomTemplate) {
                    // Non-positive design sizes fall back to 750x1060, and a blank imageUrl falls
                    // back to the first image in the data, the same rules buildPricetagCssData
                    // applies.
                    PricetagCustomTemplateComponent(
                        templateJson = item.templateData?.values?.get("poster").asPricetagTemplateJson(),
                        renderWidthPx = previewWidth,
                        renderHeightPx = previewHeight,
                        designWidth = item.designWidth?.takeIf { it > 0 } ?: 750,
                        designHeight = item.designHeight?.takeIf { it > 0 } ?: 1060,
                        fallbackImageUrl = item.imageUrl.ifBlank { data.imgList.firstOrNull().orEmpty() },
                        valueMap = pricetagValueMap,
                        hideToggleIcon = item.shouldHidePricetagToggleIcon(data),
                    )
                } else {
                    SharePosterTemplateRenderComponent(
                        cssData,
                        previewWidth.toFloat(),
                        previewHeight.toFloat(),
                    )
                }
            }
        }
        // The border is drawn after the preview, so it sits on top of it. It uses the same offset
        // and size, so its 5dp stroke covers the preview's outer edge.
        if (selected) {
            Box(
                modifier = Modifier
                    .offset(y = 12.dp)
                    .width(previewWidth.dp)
                    .height(previewHeight.dp)
                    .border(5.dp, Color(0xFF00C400), RoundedCornerShape(5.dp)),
            )
        }
        // Zero-size empty text node, present only when an export node id is set
        if (exportNodeId.isNotBlank()) {
            Text(text = "", modifier = Modifier.size(0.dp))
        }
    }
}

// Composables for the price-tag area of the car share page: a loading skeleton,
// an empty-state notice, and a styled text field with a placeholder.

@Composable
private fun ShareCarPricetagSkeleton(width: Int, height: Int) {
    Column(
        modifier =
        Modifier
            .width(width.dp)
            .height(height.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "加载中...",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp
        )
    }
}

@Composable
private fun ShareCarPricetagEmpty() {
    // The notice fills the width at 238dp, the same height as a card, and centres its text.
    Column(
        modifier = Modifier.fillMaxWidth().height(238.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "暂无价签",
            color = colorResource(R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(12f).sp
        )
    }
}

/**
 * A bare text field styled with the share template font, drawing a one-line grey placeholder
 * whenever the value is blank.
 */
@Composable
private fun PricetagTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    fontSize: Float,
    textColorRes: Int,
    modifier: Modifier = Modifier
) {
    val textColor = colorResource(textColorRes)
    val placeholderColor = colorResource(R.color.color_A9A9A9)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle =
        TextStyle(
            color = textColor,
            fontSize = displayService.getFontSize(fontSize).sp,
            fontFamily = ShareTemplateFontFamily
        ),
        cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
        decorationBox = { inner ->
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // isBlank also matches a value made only of spaces, so the placeholder still shows
                // beneath those spaces.
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        fontSize = displayService.getFontSize(fontSize).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // The inner field is drawn after the placeholder, so the text and cursor sit above
                // it in the same top-start corner.
                inner()
            }
        }
    )
}

@Composable
private fun PricetagActionGroup(
	text: String,
	modifier: Modifier = Modifier,
	hint: String = "-",
	onClick: () -> Unit,
	onLongClick: (() -> Unit)? = null
) {
	// A "-" hint is drawn transparent so its line still takes up space under the button.
	Column(
		modifier = modifier,
		verticalArrangement = Arrangement.Top,
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		// When onLongClick is null, the button falls back to a plain clickable, and long presses
		// do nothing.
		PricetagActionButton(text, onClick = onClick, onLongClick = onLongClick)
		Text(
			text = hint,
			modifier = Modifier.padding(top = 1.dp),
			color = if (hint == "-") Color.Transparent else colorResource(R.color.color_A9A9A9),
			fontSize = getDisplayService().getFontSize(10f).sp
		)
	}
}

/**
 * A fixed 76x23dp bordered button with one line of centred text. Its background turns to the
 * pressed colour while a touch is held.
 */
@Composable
private fun PricetagActionButton(
	text: String,
	modifier: Modifier = Modifier,
	backgroundColor: Color? = null,
	onClick: () -> Unit,
	onLongClick: (() -> Unit)? = null
) {
	val shape = RoundedCornerShape(4.dp)
	// The same interaction source goes to the click modifier and to collectIsPressedAsState, so
	// the pressed flag follows the real touches on this button. The ripple is turned off, so the
	// colour swap is the only press feedback.
	val interactionSource = remember { MutableInteractionSource() }
	val pressed by interactionSource.collectIsPressedAsState()
	// combinedClickable is used only when a long-press handler is given.
	val clickModifier = if (onLongClick == null) {
		Modifier.clickable(
			interactionSource = interactionSource,
			indication = null,
			onClick = onClick
		)
	} else {
		Modifier.combinedClickable(
			interactionSource = interactionSource,
			indication = null,
			onClick = onClick,
			onLongClick = onLongClick
		)
	}
	val buttonBackground = when {
		// The pressed color takes precedence over the button's own background.
		pressed -> colorResource(R.color.color_pressed)
		backgroundColor != null -> backgroundColor
		else -> colorResource(R.color.color_FFFFFF)
	}

	// The click modifier comes after the clip, background and border, so the touch area is exactly
	// the 76x23 box. The horizontal padding comes after it, so the padding stays inside that area.
	// Text longer than the box is cut with an ellipsis instead of wrapping.
	Row(
		modifier = modifier
			.width(76.dp)
			.height(23.dp)
			.clip(shape)
			.background(buttonBackground)
			.border(0.5.dp, colorResource(R.color.color_A9A9A9), shape)
			.then(clickModifier)
			.padding(horizontal = 2.dp),
		horizontalArrangement = Arrangement.Center,
		verticalAlignment = Alignment.CenterVertically
	) {
		// Font padding is turned off so the single line can centre vertically inside the short
		// 23dp row.
		Text(
			text = text,
			color = colorResource(R.color.color_000000),
			fontSize = getDisplayService().getFontSize(11f).sp,
			lineHeight = getDisplayService().getFontSize(13f).sp,
			overflow = TextOverflow.Ellipsis,
			softWrap = false,
			maxLines = 1,
			style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
		)
	}
}

@Composable
private fun PricetagCustomTextDialog(
	value: String,
	onValueChange: (String) -> Unit,
	onDismiss: () -> Unit,
	onConfirm: () -> Unit
) {
	// The edited text is kept locally and reset whenever value changes.
	val draft = remember(value) { mutableStateOf(value) }
	AlertDialog(
		onDismissRequest = onDismiss,
		// Confirm hands the edited text back before closing; cancel drops it.
		confirmButton = {
			TextButton(onClick = {
				onValueChange(draft.value)
				onConfirm()
			}) { Text("确定") }
		},
		dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
		title = { Text("自定义文字") },
		text = { TextField(value = draft.value, onValueChange = { draft.value = it }) }
	)
}

// ── 私有工具 ─────────────────────────────────────────────────────

/** 直接匹配渲染数据：优先 renderIndex，其次 id，最后 fallback。 */
private fun ShareCarPricetagPreviewItem.resolveRenderData(
    renderIndex: Int,
    fallback: ShareCarMappedData,
    renderList: List<ShareCarMappedData>
): ShareCarMappedData = renderList.getOrNull(renderIndex) ?: renderList.getOrNull(id) ?: fallback

/** 构建 CSS 模板数据。 */
private fun ShareCarPricetagPreviewItem.buildPricetagCssData(
    renderData: ShareCarMappedData
): PosterCssData {
    // The poster entry of the template data is turned into a JSON string. A missing or
    // unrecognised entry gives an empty string.
    val documentSrc = templateData?.values?.get("poster").asPricetagTemplateJson()
    // A zero or negative design size falls back to 750x1060, the same defaults the card uses for
    // custom templates.
    val designWidth = this.designWidth.takeIf { it > 0 } ?: 750
    val designHeight = this.designHeight.takeIf { it > 0 } ?: 1060
    val previewImageUrl = imageUrl.ifBlank { renderData.imgList.firstOrNull().orEmpty() }
    // The value map and the hide flag come from the same helpers the card uses, so both branches
    // fill placeholders identically.
    return buildTemplateCssData(
        BuildTemplateCssPayload(
            documentSrc,
            designWidth,
            designHeight,
            previewImageUrl,
            buildPricetagTemplateValueMap(renderData),
            shouldHidePricetagToggleIcon(renderData)
        )
    )
}

/** 由预览项与渲染数据拼出的稳定键，内容变化时键随之变化。 */
private fun ShareCarPricetagPreviewItem.pricetagCssStableKey(
    renderData: ShareCarMappedData
): String {
    // The key repeats the image fallback used when the CSS data is built, so filling in imageUrl
    // changes the key.
    val previewImageUrl = imageUrl.ifBlank { renderData.imgList.firstOrNull().orEmpty() }
    // Both lookups return null on an empty list (lastIndex is -1), giving empty strings. Only the
    // first and last config names and the config count enter the key, so editing a middle name
    // does not change it.
    val configFirst = renderData.configs.getOrNull(0)?.name ?: ""
    val configLast = renderData.configs.getOrNull(renderData.configs.lastIndex)?.name ?: ""
    val templateSrc = templateData?.values?.get("poster").asPricetagTemplateJson()
    // Long texts enter the key as length plus stablePricetagHash, so the key stays short. For the
    // strings "ab" and "ba", the lengths are equal but the hashes differ.
    return "${id}_${templateType}_${templateIndex}_${designWidth}_${designHeight}_${width}_${height}_${fuzzyIndex}_${fuzzyQr.length}_${fuzzyQr.stablePricetagHash()}_${customText.length}_${customText.stablePricetagHash()}_${previewImageUrl}_${renderData.qr.url}_${renderData.imgList.size}_${renderData.configs.size}_${configFirst}_${configLast}_${renderData.car.price}_${renderData.car.oldPrice}_${renderData.car.firstPayVal}_${templateSrc.length}_${templateSrc.stablePricetagHash()}"
}

/**
 * Returns true when any node at any depth shows a config name that is blank or absent. For
 * example, "{{configs[2].name}}" with only two configs gives true.
 */
private fun ShareCarPricetagPreviewItem.shouldHidePricetagToggleIcon(
    data: ShareCarMappedData
): Boolean {
    val documentSrc = templateData?.values?.get("poster")
    return documentSrc.asPricetagPosterDocument().views.anyConfigTextMissing(data)
}

/** 递归检查节点中引用的配置项名称是否为空。 */
private fun List<PosterTemplateNode>.anyConfigTextMissing(data: ShareCarMappedData): Boolean {
    // The search goes depth-first, checking each node's own text before its children, and stops at
    // the first hit.
    forEach { node ->
        val template = node.text.orEmpty()
        val configIndex = parsePricetagConfigIndex(template)
        // An index past the end gives null from getOrNull, which becomes an empty string and so
        // counts as missing. A name of only spaces also counts after trim.
        if (configIndex >= 0 && data.configs.getOrNull(configIndex)?.name.orEmpty().trim().isEmpty()) return true
        if (node.views.orEmpty().anyConfigTextMissing(data)) return true
    }
    return false
}

/** 解析 "{{configs[N].name}}" 中的 N，无法解析时返回 -1。 */
private fun parsePricetagConfigIndex(template: String): Int {
    // The whole text must be exactly one placeholder, so "Price {{configs[0].name}}" gives -1.
    val trimmed = template.trim()
    if (!trimmed.startsWith("{{") || !trimmed.endsWith("}}")) return -1
    val inner = trimmed.substring(2, trimmed.length - 2).trim()
    if (!inner.startsWith("configs[") || !inner.endsWith("].name")) return -1
    // 8 is the length of "configs[" and 6 is the length of "].name". For "{{ configs[3].name }}",
    // the inner text is "configs[3].name", the middle part is "3", and the result is 3.
    // "configs[-1].name" and "configs[x].name" both give -1.
    return inner.substring(8, inner.length - 6).trim().toIntOrNull()?.takeIf { it >= 0 } ?: -1
}

/**
 * Builds the flat placeholder-to-value map that templates read, keyed by paths such as "car.price"
 * or "imgList[0]". Every value is a string, and a missing image slot becomes an empty string.
 */
private fun ShareCarPricetagPreviewItem.buildPricetagTemplateValueMap(
    data: ShareCarMappedData
): Map<String, String> {
    val values = mutableMapOf<String, String>()
    val previewImageUrl = imageUrl.ifBlank { data.imgList.firstOrNull().orEmpty() }
    // At least 20 image slots are always written. With 3 images, keys imgList[0] to imgList[19]
    // exist, slots 3 to 19 hold "", and 25 images give 25 keys.
    val imageCount = maxOf(20, data.imgList.size)
    repeat(imageCount) { index ->
        values["imgList[$index]"] = data.imgList.getOrElse(index) { if (index == 0) previewImageUrl else "" }
            .ifBlank { if (index == 0) previewImageUrl else "" }
    }

    // At most the first 12 configs are written. __configs_count__ records how many there are, so
    // 15 configs give "12" and no keys for configs 12 to 14.
    val configCount = data.configs.size.coerceAtMost(12)
    values["__configs_count__"] = configCount.toString()
    repeat(configCount) { index ->
        val name = data.configs[index].name
        values["configs[$index].name"] = name
        // The icon gets the CSS display value "none" when the name is blank, so the template can
        // hide it.
        values["configs[$index].iconDisplay"] = if (name.isBlank()) "none" else "inline-block"
    }

    // The QR value may come from the item's fuzzyQr instead of the data; see resolvePricetagQrUrl.
    values["qr.url"] = resolvePricetagQrUrl(data)
    values["customText"] = customText
    values["shop.storeName"] = data.shop.storeName
    values["shop.storePortrait"] = data.shop.storePortrait
    values["shop.uinfo.nickname"] = data.shop.uinfo.nickname
    values["shop.uinfo.phone"] = data.shop.uinfo.phone
    values["shop.uinfo.portraitUrl"] = data.shop.uinfo.portraitUrl

    // The price "-1" is replaced by the fixed text 面议, and any other price is passed through
    // unchanged.
    values["car.price"] = if (data.car.price == "-1") "面议" else data.car.price
    values["car.pinpai"] = data.car.pinpai
    values["car.chexing"] = data.car.chexing
    values["car.niankuan"] = data.car.niankuan
    values["car.vin"] = data.car.vin
    values["car.vin2"] = data.car.vin2
    values["car.carNum"] = data.car.carNum
    values["car.newPrice"] = data.car.newPrice
    values["car.freePrice"] = data.car.freePrice
    values["car.freePriceSlash"] = data.car.freePriceSlash
    values["car.zhidaojiaPrice"] = data.car.zhidaojiaPrice
    values["car.newPriceForTag"] = data.car.newPriceForTag
    values["car.firstPay"] = data.car.firstPay
    values["car.firstPayVal"] = data.car.firstPayVal
    values["car.monthPay"] = data.car.monthPay
    values["car.monthPayVal"] = data.car.monthPayVal
    values["car.licenceDate"] = data.car.licenceDate
    values["car.licenceDateNoSuffix"] = data.car.licenceDateNoSuffix
    values["car.mileage"] = data.car.mileage
    values["car.gearbox"] = data.car.gearbox
    values["car.fadongji"] = data.car.fadongji
    values["car.biansuxiang"] = data.car.biansuxiang
    values["car.huanbaobiaozhun"] = data.car.huanbaobiaozhun
    values["car.batteryLife"] = data.car.batteryLife
    values["car.changkuangao"] = data.car.changkuangao
    values["car.location"] = data.car.location
    values["car.compulsoryInsurance"] = data.car.compulsoryInsurance
    values["car.annualInspection"] = data.car.annualInspection
    values["car.zuoweishu"] = data.car.zuoweishu
    values["car.introduce"] = data.car.introduce
    // car.stages uses the no-down-payment poster price, or firstPay when that is blank.
    values["car.stages"] = data.car.posterPriceNoDownPayment.ifBlank { data.car.firstPay }
    values["car.posterPriceShort"] = data.car.posterPriceShort
    values["car.posterPriceValue"] = data.car.posterPriceValue
    values["car.posterPriceLabel"] = data.car.posterPriceLabel
    values["car.priceLabel"] = data.car.priceLabel
    values["car.posterPricePlain"] = data.car.posterPricePlain
    values["car.posterPriceNoDownPayment"] = data.car.posterPriceNoDownPayment
    values["car.posterPriceBlank"] = data.car.posterPriceBlank
    values["car.posterPriceUnit"] = data.car.posterPriceUnit
    values["car.posterPriceWanOrBlank"] = data.car.posterPriceWanOrBlank
    values["car.posterPriceWanYuanOrBlank"] = data.car.posterPriceWanYuanOrBlank
    values["car.posterPriceWanYuanDotOrBlank"] = data.car.posterPriceWanYuanDotOrBlank
    values["car.posterPriceShoufuValue"] = data.car.posterPriceShoufuValue
    values["car.posterPriceShoufuUnit"] = data.car.posterPriceShoufuUnit
    values["car.posterPriceShoufuDisplay"] = data.car.posterPriceShoufuDisplay
    values["car.posterPriceWanDisplay"] = data.car.posterPriceWanDisplay
    values["car.posterPriceYuanDisplay"] = data.car.posterPriceYuanDisplay
    values["car.posterPriceTagText"] = data.car.posterPriceTagText

    return values
}

/**
 * 模糊二维码开启时优先使用 fuzzyQr：链接直接返回，JSON 依次取 qrcode1、qrcode、qrcode2，否则回退到数据中的二维码链接。
 */
private fun ShareCarPricetagPreviewItem.resolvePricetagQrUrl(data: ShareCarMappedData): String {
    val primary = data.qr.url
    // The fuzzy value is trimmed first, so surrounding spaces neither block the prefix check nor
    // the JSON parse.
    val rawFuzzyQr = fuzzyQr.trim()
    // A non-zero fuzzyIndex turns the override on. With fuzzyIndex 0, or a blank fuzzyQr, the
    // data's QR link is returned.
    if (fuzzyIndex != 0 && !rawFuzzyQr.isNullOrBlank()) {
        if (rawFuzzyQr.startsWith("http://") || rawFuzzyQr.startsWith("https://") || rawFuzzyQr.startsWith("/")) {
            return rawFuzzyQr
        }

        // A string that does not parse as a JSON object gives null here, and the method falls
        // through to the data's link.
        val fuzzyJson = runCatching { JSONObject(rawFuzzyQr) }.getOrNull()
        if (fuzzyJson != null) {
            val qrcode1 = asString(fuzzyJson.optAny("qrcode1")).trim()
            val qrcode = asString(fuzzyJson.optAny("qrcode")).trim()
            val qrcode2 = asString(fuzzyJson.optAny("qrcode2")).trim()
            // For {"qrcode1":"","qrcode":"a"}, qrcode1 is blank, so "a" is returned. Numeric
            // values count as their text, and nested objects count as blank.
            return qrcode1.takeUnless { it.isNullOrBlank() }
                ?: qrcode.takeUnless { it.isNullOrBlank() }
                ?: qrcode2.takeUnless { it.isNullOrBlank() }
                ?: primary
        }
    }
    return primary
}

//region 智能解析与序列化

/**
 * 模板对象转 JSON 字符串；无法识别时返回空串。
 */
private fun Any?.asPricetagTemplateJson(): String {
    // Strings are only trimmed, not checked as JSON. A Map is converted through JSONObject's Map
    // constructor.
    return when (this) {
        null, JSONObject.NULL -> ""
        is String -> trim()
        is JSONObject -> toString()
        is Map<*, *> -> JSONObject(this).toString()
        else -> ""
    }
}

/**
 * 配置公式：
 * 宽 = 220 * designWidth / designHeight。
 */
private fun ShareCarPricetagPreviewItem.previewWidth(): Int {
    // The design size wins. Its sides fall back one at a time to the template data's size when not
    // positive, so the width can come from one source and the height from the other.
    val width = designWidth.takeIf { it > 0 } ?: templateData?.size?.width?.takeIf { it > 0 }
    val height = designHeight.takeIf { it > 0 } ?: templateData?.size?.height?.takeIf { it > 0 }
    return when {
        // 750x1060 gives 220*750/1060 = 155.7, rounded to 156. 100x1000 gives 22, raised to the 56
        // minimum.
        width != null && height != null -> (220f * width / height).roundToInt().coerceAtLeast(56)
        // The item's own width and height are used only when the design and template sizes cannot
        // supply both sides. 156 is the result when no source has a positive pair.
        this.width > 0 && this.height > 0 -> (220f * this.width / this.height).roundToInt().coerceAtLeast(56)
        else -> 156
    }
}

/**
 * 为标签生成稳定 key。
 */
private fun ShareCarPricetagPreviewItem.pricetagStableKey(
    index: Int,
    renderData: ShareCarMappedData,
    renderDataList: List<ShareCarMappedData>
): String {
    val resolvedData = resolveRenderData(index, renderData, renderDataList)
    val imgUrl = imageUrl.takeIf { it.isNotBlank() } ?: resolvedData.imgList.firstOrNull().orEmpty()
    return listOf(
        index,
        id,
        templateType,
        templateIndex,
        width,
        height,
        fuzzyIndex,
        fuzzyQr.length,
        fuzzyQr.stablePricetagHash(),
        customText.length,
        customText.stablePricetagHash(),
        imgUrl
    ).joinToString("_")
}

/**
 * A 31-based polynomial hash over the characters, reduced modulo Int.MAX_VALUE at each step. "ab"
 * gives 97, then 97*31+98 = 3105.
 */
private fun String.stablePricetagHash(): Int {
    return fold(0) { hash, char -> (hash * 31 + char.code) % Int.MAX_VALUE }
}

/**
 * Clamps into the list's index range, so -2 gives 0 and 9 with four items gives 3. An empty list
 * gives 0, so callers check for emptiness before indexing.
 */
private fun Int.coerceInItems(items: List<ShareCarPricetagPreviewItem>): Int {
    return if (items.isEmpty()) 0 else coerceIn(0, items.lastIndex)
}

//endregion

//region 对象转换
/**
 * 把列表或 JSONArray 转成标签项列表，无法识别的元素被跳过。
 */
private fun Any?.asPricetagItems(): List<ShareCarPricetagPreviewItem> {
    // A JSON string is parsed first. Each element's position is passed on as its default id, and
    // unrecognised elements are dropped: [obj, 5, obj] gives two items with ids 0 and 2.
    val value = parsePricetagJsonValue(this)
    return when (value) {
        is List<*> -> value.mapIndexedNotNull { index, item -> item.asPricetagItem(index) }
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            value.opt(index).asPricetagItem(index)
        }

        else -> emptyList()
    }
}

/**
 * An element that is already a typed item is kept as is. Anything else must turn into a map,
 * otherwise it is skipped.
 */
private fun Any?.asPricetagItem(index: Int): ShareCarPricetagPreviewItem? {
    return when (this) {
        is ShareCarPricetagPreviewItem -> this
        else -> {
            val map = asPricetagMap(this) ?: return null
            // 750x1060 are the design defaults passed to the shared asInt helper.
            val designWidth = map["designWidth"].asInt(750)
            val designHeight = map["designHeight"].asInt(1060)
            // A non-positive height is replaced by 220.
            val previewHeight = map["height"].asInt(220).takeIf { it > 0 } ?: 220
            // The fallback width keeps the design ratio at the preview height. 750x1060 at 220
            // gives 156, and it is used when "width" is absent or not positive.
            val fallbackPreviewWidth = calculatePricetagPreviewWidth(designWidth, designHeight, previewHeight)
            ShareCarPricetagPreviewItem(
                id = map["id"].asInt(index),
                templateType = map["templateType"].asString(),
                templateIndex = map["templateIndex"].asInt(),
                designWidth = designWidth,
                designHeight = designHeight,
                templateData = map["templateData"].asPosterPresetTemplateData(),
                imageUrl = map["imageUrl"].asString(),
                width = map["width"].asInt(fallbackPreviewWidth).takeIf { it > 0 } ?: fallbackPreviewWidth,
                height = previewHeight,
                fuzzyIndex = map["fuzzyIndex"].asInt(),
                fuzzyQr = map["fuzzyQr"].asString(),
                showShoufu = map["showShoufu"].asBoolean(),
                showImg = map["showImg"].asBoolean(),
                showConfig = map["showConfig"].asBoolean(),
                showCustomText = map["showCustomText"].asBoolean(),
                customText = map["customText"].asString()
            )
        }
    }
}

/**
 * For example, 1000x1000 at height 220 gives 220, and 100x1000 at 220 gives 22, raised to 56. Any
 * non-positive input gives 156.
 */
private fun calculatePricetagPreviewWidth(designWidth: Int, designHeight: Int, previewHeight: Int): Int {
    return if (designWidth > 0 && designHeight > 0 && previewHeight > 0) {
        (previewHeight.toFloat() * designWidth / designHeight).roundToInt().coerceAtLeast(56)
    } else {
        156
    }
}

/**
 * Builds template data from a typed instance, a Map or a JSON object. Any other value gives null,
 * so the item has no template.
 */
private fun Any?.asPosterPresetTemplateData(): PosterPresetTemplateData? {
    when (this) {
        is PosterPresetTemplateData -> return this
        else -> {
            val map = asPricetagMap(this) ?: return null
            // The nested "size" entry becomes a PosterTemplateSize. When it is missing or not a
            // map, the size is null.
            val size = asPricetagMap(map["size"])?.let { sizeMap ->
                PosterTemplateSize(
                    width = sizeMap["width"].asInt(),
                    height = sizeMap["height"].asInt()
                )
            }
            // All non-null entries are kept as values, including "size" and "poster", so the card
            // can later read values["poster"]. JSON nulls were already turned into null by
            // asPricetagMap, so they are dropped here.
            return PosterPresetTemplateData(size, map.filterValues { it != null }.mapValues { it.value!! })
        }
    }
}

/**
 * Only a real instance is accepted. Maps and JSON are not parsed, and anything else gives fresh
 * default data.
 */
private fun Any?.asShareCarMappedData(): ShareCarMappedData {
    return when (this) {
        is ShareCarMappedData -> this
        else -> createDefaultShareCarMappedData()
    }
}

private fun Any?.asShareCarMappedDataList(): List<ShareCarMappedData> {
    return when (this) {
        is List<*> -> mapNotNull { item -> item as? ShareCarMappedData }
        else -> emptyList()
    }
}

/**
 * A string is parsed as a JSON object. Malformed JSON, or any unsupported type, gives an empty
 * document, and for such a document shouldHidePricetagToggleIcon gives false.
 */
private fun Any?.asPricetagPosterDocument(): PosterTemplateDocument {
    return when (this) {
        is PosterTemplateDocument -> this
        is JSONObject -> toPricetagPosterDocument()
        is Map<*, *> -> toPricetagPosterDocument()
        is String -> runCatching { JSONObject(this).toPricetagPosterDocument() }.getOrDefault(PosterTemplateDocument())
        else -> PosterTemplateDocument()
    }
}

/**
 * The css and views entries are read with optAny, so an absent key or a JSON null behaves like a
 * missing value.
 */
private fun JSONObject.toPricetagPosterDocument(): PosterTemplateDocument {
    return PosterTemplateDocument(
        css = asPricetagTemplateCss(optAny("css")),
        views = optAny("views").asPricetagNodeList()
    )
}

private fun Map<*, *>.toPricetagPosterDocument(): PosterTemplateDocument {
    return PosterTemplateDocument(
        css = asPricetagTemplateCss(this["css"]),
        views = this["views"].asPricetagNodeList()
    )
}

/**
 * Unlike the item list, every element becomes a node, and unrecognised ones become empty nodes. A
 * views string is parsed as a JSON array, and malformed text gives an empty list.
 */
private fun Any?.asPricetagNodeList(): List<PosterTemplateNode> {
    return when (this) {
        is JSONArray -> (0 until length()).map { index -> opt(index).asPricetagNode() }
        is List<*> -> map { item -> item.asPricetagNode() }
        is Array<*> -> map { item -> item.asPricetagNode() }
        is String -> runCatching { JSONArray(this).asPricetagNodeList() }.getOrDefault(emptyList())
        else -> emptyList()
    }
}

/**
 * A node's css and views are left null when the key is absent or JSON null. A present but unusable
 * value gives an empty css or an empty list instead.
 */
private fun Any?.asPricetagNode(): PosterTemplateNode {
    return when (this) {
        is PosterTemplateNode -> this
        is JSONObject -> PosterTemplateNode(
            type = asNullableString(optAny("type")),
            src = asNullableString(optAny("src")),
            text = asNullableString(optAny("text")),
            css = asPricetagTemplateCss(optAny("css")).takeIf { optAny("css") != null },
            views = optAny("views").asPricetagNodeList().takeIf { optAny("views") != null }
        )

        is Map<*, *> -> PosterTemplateNode(
            type = asNullableString(get("type")),
            src = asNullableString(get("src")),
            text = asNullableString(get("text")),
            css = asPricetagTemplateCss(get("css")).takeIf { get("css") != null },
            views = get("views").asPricetagNodeList().takeIf { get("views") != null }
        )

        else -> PosterTemplateNode()
    }
}

//endregion

private fun asPricetagTemplateCss(value: Any?): PosterTemplateCss {
    // The Map and JSONObject branches read the same keys into the same fields. The "float" key
    // fills cssFloat, lineClamp becomes an Int, zIndex and opacity become Floats, and every other
    // field is kept as a string, so a fontSize of 28 becomes "28".
    return when (value) {
        is PosterTemplateCss -> value
        is Map<*, *> -> {
            // The cast is unchecked, so a map whose keys are not strings simply matches none of
            // the lookups below.
            @Suppress("UNCHECKED_CAST")
            val map = value as Map<String, Any?>
            PosterTemplateCss(
                width = asNullableString(map["width"]),
                height = asNullableString(map["height"]),
                background = asNullableString(map["background"]),
                backgroundColor = asNullableString(map["backgroundColor"]),
                padding = asNullableString(map["padding"]),
                paddingLeft = asNullableString(map["paddingLeft"]),
                paddingRight = asNullableString(map["paddingRight"]),
                paddingTop = asNullableString(map["paddingTop"]),
                paddingBottom = asNullableString(map["paddingBottom"]),
                margin = asNullableString(map["margin"]),
                marginLeft = asNullableString(map["marginLeft"]),
                marginRight = asNullableString(map["marginRight"]),
                marginTop = asNullableString(map["marginTop"]),
                marginBottom = asNullableString(map["marginBottom"]),
                borderBottom = asNullableString(map["borderBottom"]),
                borderLeft = asNullableString(map["borderLeft"]),
                border = asNullableString(map["border"]),
                borderRadius = asNullableString(map["borderRadius"]),
                verticalAlign = asNullableString(map["verticalAlign"]),
                textAlign = asNullableString(map["textAlign"]),
                display = asNullableString(map["display"]),
                cssFloat = asNullableString(map["float"]),
                position = asNullableString(map["position"]),
                top = asNullableString(map["top"]),
                right = asNullableString(map["right"]),
                bottom = asNullableString(map["bottom"]),
                left = asNullableString(map["left"]),
                boxSizing = asNullableString(map["boxSizing"]),
                lineClamp = asNullableInt(map["lineClamp"]),
                color = asNullableString(map["color"]),
                fontSize = asNullableString(map["fontSize"]),
                lineHeight = asNullableString(map["lineHeight"]),
                textDecoration = asNullableString(map["textDecoration"]),
                overflow = asNullableString(map["overflow"]),
                fontWeight = asNullableString(map["fontWeight"]),
                objectFit = asNullableString(map["objectFit"]),
                objectPosition = asNullableString(map["objectPosition"]),
                zIndex = asNullableFloat(map["zIndex"]),
                opacity = asNullableFloat(map["opacity"]),
            )
        }

        is JSONObject -> {
            PosterTemplateCss(
                width = asNullableString(value.optAny("width")),
                height = asNullableString(value.optAny("height")),
                background = asNullableString(value.optAny("background")),
                backgroundColor = asNullableString(value.optAny("backgroundColor")),
                padding = asNullableString(value.optAny("padding")),
                paddingLeft = asNullableString(value.optAny("paddingLeft")),
                paddingRight = asNullableString(value.optAny("paddingRight")),
                paddingTop = asNullableString(value.optAny("paddingTop")),
                paddingBottom = asNullableString(value.optAny("paddingBottom")),
                margin = asNullableString(value.optAny("margin")),
                marginLeft = asNullableString(value.optAny("marginLeft")),
                marginRight = asNullableString(value.optAny("marginRight")),
                marginTop = asNullableString(value.optAny("marginTop")),
                marginBottom = asNullableString(value.optAny("marginBottom")),
                borderBottom = asNullableString(value.optAny("borderBottom")),
                borderLeft = asNullableString(value.optAny("borderLeft")),
                border = asNullableString(value.optAny("border")),
                borderRadius = asNullableString(value.optAny("borderRadius")),
                verticalAlign = asNullableString(value.optAny("verticalAlign")),
                textAlign = asNullableString(value.optAny("textAlign")),
                display = asNullableString(value.optAny("display")),
                cssFloat = asNullableString(value.optAny("float")),
                position = asNullableString(value.optAny("position")),
                top = asNullableString(value.optAny("top")),
                right = asNullableString(value.optAny("right")),
                bottom = asNullableString(value.optAny("bottom")),
                left = asNullableString(value.optAny("left")),
                boxSizing = asNullableString(value.optAny("boxSizing")),
                lineClamp = asNullableInt(value.optAny("lineClamp")),
                color = asNullableString(value.optAny("color")),
                fontSize = asNullableString(value.optAny("fontSize")),
                lineHeight = asNullableString(value.optAny("lineHeight")),
                textDecoration = asNullableString(value.optAny("textDecoration")),
                overflow = asNullableString(value.optAny("overflow")),
                fontWeight = asNullableString(value.optAny("fontWeight")),
                objectFit = asNullableString(value.optAny("objectFit")),
                objectPosition = asNullableString(value.optAny("objectPosition")),
                zIndex = asNullableFloat(value.optAny("zIndex")),
                opacity = asNullableFloat(value.optAny("opacity")),
            )
        }

        else -> {
            // Any other value, including null, gives a css object with every field left at its
            // default.
            PosterTemplateCss()
        }
    }
}

// Strings that look like JSON objects or arrays are parsed; anything else, or anything unparseable, is returned unchanged.
private fun parsePricetagJsonValue(value: Any?): Any? {
    if (value !is String) return value
    val trimmed = value.trim()
    if (trimmed.isEmpty()) return value
    if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) return value
    return runCatching {
        // The first character picks the parser. For "[1,2", the JSONArray constructor throws, and
        // the original string is returned.
        if (trimmed.startsWith("{")) JSONObject(trimmed) else JSONArray(trimmed)
    }.getOrDefault(value)
}

/**
 * Returns a string-keyed map from a Map, a JSONObject or a JSON object string, or null for
 * anything else. Callers treat null as unrecognised input.
 */
private fun asPricetagMap(value: Any?): Map<String, Any?>? {
    val parsed = parsePricetagJsonValue(value)
    return when (parsed) {
        is Map<*, *> -> {
            @Suppress("UNCHECKED_CAST")
            parsed as Map<String, Any?>
        }

        is JSONObject -> {
            buildMap {
                val keys = parsed.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A JSON null is stored as a real null, so callers can test values with a
                    // plain null check.
                    put(key, parsed.opt(key).takeIf { it != JSONObject.NULL })
                }
            }
        }

        else -> null
    }
}

/**
 * Returns null when the key is absent or holds JSON null. Otherwise it returns the raw value,
 * which may be a nested JSONObject or JSONArray.
 */
private fun JSONObject.optAny(key: String): Any? {
    return if (!has(key) || isNull(key)) null else get(key)
}

/**
 * Strings are returned as they are, and numbers and booleans as their text, so 123 gives "123".
 * Nested objects, arrays and nulls give the default.
 */
private fun asString(value: Any?, defaultValue: String = ""): String {
    if (value == null || value == JSONObject.NULL) return defaultValue
    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> defaultValue
    }
}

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

private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean {
    return when (value) {
        is Boolean -> value
        is Number -> value.toInt() != 0
        is String -> when (value.trim().lowercase()) {
            "1", "true", "y", "yes", "是" -> true
            "0", "false", "n", "no", "否" -> false
            else -> defaultValue
        }

        else -> defaultValue
    }
}

/**
 * Works like asString but gives null instead of a default, so css fields and node fields the
 * source does not set stay null.
 */
private fun asNullableString(value: Any?): String? {
    if (value == null || value == JSONObject.NULL) return null
    return when (value) {
        is String -> value
        is Number -> value.toString()
        is Boolean -> value.toString()
        else -> null
    }
}

/**
 * A Number is truncated, so 12.9 gives 12. A string must be a whole number, so "12" gives 12 and
 * "12.5" gives null.
 */
private fun asNullableInt(value: Any?): Int? {
    return when (value) {
        is Number -> value.toInt()
        is String -> value.toIntOrNull()
        else -> null
    }
}

/**
 * Numbers and numeric strings become Floats, so "0.5" gives 0.5. Anything else gives null.
 */
private fun asNullableFloat(value: Any?): Float? {
    return when (value) {
        is Number -> value.toFloat()
        is String -> value.toFloatOrNull()
        else -> null
    }
}

/**
 * A value that is not a no-argument function becomes an empty action, so the composables can
 * always call it.
 */
private fun asPricetagClickAction(value: Any?): () -> Unit = (value as? (() -> Unit)) ?: {}

private fun setPageIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setPageTextFirst(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setPageTextSecond(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isActionEnabled(state: State<Boolean>): Boolean {
    return state.value
}

private fun setDialogText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * 220 is the same height used in previewWidth's formula, so each card's width and height keep the
 * design ratio.
 */
private fun previewHeight(item: ShareCarPricetagPreviewItem): Int {
    return 220
}
