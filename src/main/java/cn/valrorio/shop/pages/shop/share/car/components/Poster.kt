/*
 * Builds the share-car poster screen: a horizontal strip of poster preview cards with poster
 * action buttons, an introduce text box, and a row of copy actions. The page entry turns a loosely
 * typed parameter map into typed items, flags and callbacks. It keeps the selected poster id and
 * the text in Compose state and passes them to ShareCarPosterComponent, which filters the
 * displayable templates, settles the selection and scrolls to it. Each card either draws a CSS
 * template, fed by a value map built from the car, shop, QR and price data, or falls back to a
 * plain image. Every price text starts from one masked raw price, so the mask mode and the
 * down-payment mode decide all price texts together.
 */
package cn.valrorio.shop.pages.shop.share.car.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import cn.valrorio.shop.pages.shop.share.render.ProvideShareTemplateFont
import cn.valrorio.shop.services.ShareCarMappedData
import cn.valrorio.shop.services.ShareCarPosterPreviewItem
import cn.valrorio.shop.services.createDefaultShareCarMappedData
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import cn.valrorio.shop.R
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import cn.valrorio.shop.pages.shop.share.render.SharePosterTemplateRenderComponent
import coil.compose.AsyncImage
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.pages.shop.share.render.ShareTemplateFontFamily
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.PlatformTextStyle
import cn.valrorio.common.services.displayService
import cn.valrorio.shop.pages.shop.share.render.BuildTemplateCssPayload
import cn.valrorio.shop.pages.shop.share.render.PosterCssData
import cn.valrorio.shop.pages.shop.share.render.buildTemplateCssData
import cn.valrorio.shop.services.PosterPresetTemplateData
import cn.valrorio.shop.services.PosterTemplateSize
import org.json.JSONObject

private const val DEFAULT_POSTER_PREVIEW_HEIGHT = 220
private const val POSTER_SELECTED_TOP_SPACE = 12
private const val POSTER_LIST_HEIGHT = 238

// Share-car poster page: reads its inputs from a map, keeps the selected index and the
// introduce text in state, and hands everything to the poster component.
@Composable
fun ShopShareCarComponentsPosterPage(
    params: Map<String, Any?> = emptyMap(),
    onBack: () -> Unit = {},
    onNavigate: (String, Map<String, Any?>) -> Unit = { _, _ -> },
) {
    // Parsed again only when the raw items value changes. It accepts a list, a JSON array, or a
    // string holding a JSON array (see asPosterItems).
    val fallbackItems = remember(params["items"]) {
        asPosterItems(params["items"])
    }
    // The state holds a poster id, not a list position. It defaults to the first item's id, or 0
    // when there are no items, and resets whenever the incoming selectedIndex or the parsed items
    // change. Example: items with ids 7 and 9 and no selectedIndex start at 7.
    val selectedPosterIndex = remember(params["selectedIndex"], fallbackItems) {
        mutableIntStateOf(asInt(params["selectedIndex"], fallbackItems.firstOrNull()?.id ?: 0))
    }
    // Keyed on the whole map, so any new params map discards local edits and reloads
    // introduceText. A missing value gives an empty string.
    val introduceText = remember(params) {
        mutableStateOf(asString(params["introduceText"]))
    }

    // These outer listeners are optional: a value that is not a one-argument function yields null
    // and is simply not called. The lambdas below update local state before calling them, so the
    // screen reacts even when no listener is given.
    val onIntroduceTextChange = params["onIntroduceTextChange"] as? ((String) -> Unit)
    val onItemClick = params["onItemClick"] as? ((Int) -> Unit)
    val onItemSelect = params["onItemSelect"] as? ((Int) -> Unit)

    // Flags fall back to defaults when they are missing or cannot be read: the shoufu button
    // hidden, the config button shown, and not sold. A renderData value that is not a
    // ShareCarMappedData is replaced by the default mapped data.
    ShareCarPosterComponent(
        items = fallbackItems,
        selectedIndex = selectedPosterIndex.intValue,
        renderData = asShareCarMappedData(params["renderData"]),
        exportNodeId = asString(params["exportNodeId"]),
        showShoufuButton = asBoolean(params["showShoufuButton"], false),
        showConfigButton = asBoolean(params["showConfigButton"], true),
        carType = asString(params["carType"], "私家车"),
        introduceText = introduceText.value,
        isSold = asBoolean(params["isSold"], false),
        onItemClick = { index ->
            selectedPosterIndex.intValue = index
            onItemClick?.invoke(index)
        },
        onItemSelect = { index ->
            selectedPosterIndex.intValue = index
            onItemSelect?.invoke(index)
        },
        onFuzzyPriceClick = asPosterClickAction(params["onFuzzyPriceClick"]),
        onShowDownPaymentClick = asPosterClickAction(params["onShowDownPaymentClick"]),
        onReplaceImageClick = asPosterClickAction(params["onReplaceImageClick"]),
        onReplaceConfigClick = asPosterClickAction(params["onReplaceConfigClick"]),
        onBatchDownloadClick = asPosterClickAction(params["onBatchDownloadClick"]),
        onIntroduceTextChange = { value ->
            introduceText.value = value
            onIntroduceTextChange?.invoke(value)
        },
        onCustomFrontClick = asPosterClickAction(params["onCustomFrontClick"]),
        onCustomTailClick = asPosterClickAction(params["onCustomTailClick"]),
        onCustomFrontLongPress = asPosterClickAction(params["onCustomFrontLongPress"]),
        onCustomTailLongPress = asPosterClickAction(params["onCustomTailLongPress"]),
        onSwitchIntroduceClick = asPosterClickAction(params["onSwitchIntroduceClick"]),
        onCopyIntroduceClick = asPosterClickAction(params["onCopyIntroduceClick"]),
    )
}

/**
 * Stateless poster section. The caller owns selectedIndex and introduceText and must write back
 * the values it receives through onItemSelect, onItemClick and onIntroduceTextChange.
 * selectedIndex is matched against item ids, not positions, and only items that pass
 * isDisplayPosterTemplate are shown.
 */
@Composable
fun ShareCarPosterComponent(
    items: List<ShareCarPosterPreviewItem> = emptyList(),
    selectedIndex: Int = 0,
    renderData: ShareCarMappedData = createDefaultShareCarMappedData(),
    exportNodeId: String = "",
    showShoufuButton: Boolean = false,
    showConfigButton: Boolean = true,
    carType: String = "私家车",
    introduceText: String = "",
    isSold: Boolean = false,
    modifier: Modifier = Modifier,
    onItemClick: (Int) -> Unit = {},
    onItemSelect: (Int) -> Unit = {},
    onFuzzyPriceClick: () -> Unit = {},
    onShowDownPaymentClick: () -> Unit = {},
    onReplaceImageClick: () -> Unit = {},
    onReplaceConfigClick: () -> Unit = {},
    onBatchDownloadClick: () -> Unit = {},
    onIntroduceTextChange: (String) -> Unit = {},
    onCustomFrontClick: () -> Unit = {},
    onCustomTailClick: () -> Unit = {},
    onCustomFrontLongPress: () -> Unit = {},
    onCustomTailLongPress: () -> Unit = {},
    onSwitchIntroduceClick: () -> Unit = {},
    onCopyIntroduceClick: () -> Unit = {}
) {
    // Hides template types and template indexes outside the accepted ranges. Recomputed only when
    // the items list changes.
    val displayItems = remember(items) {
        items.filter { it.isDisplayPosterTemplate() }
    }
    // Shared with the LazyRow so the effect below can scroll the same list.
    val listState = rememberLazyListState()
    // Falls back to the first sold (or first) poster when the selected one is not displayed,
    // then scrolls the resolved poster into view.
    LaunchedEffect(displayItems, selectedIndex, isSold) {
        // Example: displayed ids 3, 5 and 8 with selectedIndex 4 and isSold false give 3. With
        // isSold true and id 5 typed 已售图, they give 5. No displayed items give null.
        val targetIndex = selectedIndex.takeIf { target -> displayItems.any { it.id == target } }
            ?: displayItems.firstSoldOrFirstId(isSold)
        // Reported only when the choice really changes. The effect is keyed on selectedIndex, so
        // the caller's update restarts it once; the target then equals the selection and the
        // effect does not loop.
        if (targetIndex != null && targetIndex != selectedIndex) {
            onItemSelect(targetIndex)
        }
        // Turns the chosen id into its position among the displayed items. When no item matches,
        // the result is -1 and no scroll happens.
        val resolvedIndex = displayItems.indexOfFirst { it.id == (targetIndex ?: selectedIndex) }
        if (resolvedIndex >= 0) {
            listState.animateScrollToItem(resolvedIndex)
        }
    }
    // The index passed below is -1 when no displayed item has the selected id, so no card is drawn
    // as selected in that case.
    ProvideShareTemplateFont {
        // The content marks the selected poster by its position among the displayed posters and
        // reports a tapped poster, whose id the caller takes.
        shareCarPosterComponentContent(
            modifier = modifier,
            list = displayItems,
            state = listState,
            data = renderData,
            index = displayItems.indexOfFirst { it.id == selectedIndex },
            onItemClick = { onItemClick((it as ShareCarPosterPreviewItem).id) },
            onItemLongClick = {},
            onBlurPriceClick = onFuzzyPriceClick,
            showFirstPayButton = showShoufuButton,
            onFirstPayClick = onShowDownPaymentClick,
            onChangePhotoClick = onReplaceImageClick,
            showConfigButton = showConfigButton,
            onChangeConfigClick = onReplaceConfigClick,
            onBatchDownloadClick = onBatchDownloadClick,
            description = introduceText,
            onDescriptionChange = onIntroduceTextChange,
            onCustomHeaderClick = onCustomFrontClick,
            onCustomHeaderLongClick = onCustomFrontLongPress,
            onCustomFooterClick = onCustomTailClick,
            onCustomFooterLongClick = onCustomTailLongPress,
            onChangeCopyClick = onSwitchIntroduceClick,
            onCopyTextClick = onCopyIntroduceClick
        )
    }
}

/**
 * Lays the screen out top to bottom: the poster strip and its action buttons on a grey band, the
 * introduce text box, then the copy actions. list is untyped: only ShareCarPosterPreviewItem
 * entries are drawn, and index is compared with each card's position after that filtering.
 * onItemClick receives the tapped item itself, not its index.
 */
@Composable
fun shareCarPosterComponentContent(
    modifier: Modifier,
    list: List<Any>,
    state: LazyListState,
    data: ShareCarMappedData,
    index: Int,
    onItemClick: (Any) -> Unit,
    onItemLongClick: (Any) -> Unit,
    onBlurPriceClick: () -> Unit,
    showFirstPayButton: Boolean,
    onFirstPayClick: () -> Unit,
    onChangePhotoClick: () -> Unit,
    showConfigButton: Boolean,
    onChangeConfigClick: () -> Unit,
    onBatchDownloadClick: () -> Unit,
    description: String,
    onDescriptionChange: (String) -> Unit,
    onCustomHeaderClick: () -> Unit,
    onCustomHeaderLongClick: () -> Unit,
    onCustomFooterClick: () -> Unit,
    onCustomFooterLongClick: () -> Unit,
    onChangeCopyClick: () -> Unit,
    onCopyTextClick: () -> Unit,
) = Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    // Photo strip
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(id = R.color.color_F0F0F0))
            .padding(top = 6.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // An empty list shows the loading placeholder in place of the row. The action buttons
        // below stay visible either way.
        if (list.isEmpty()) {
            ShareCarPosterEmpty()
        } else {
            // The content lambda is remembered on its inputs, so the LazyRow keeps the same lambda
            // while they are unchanged. A new click lambda from the caller rebuilds it. The 238 dp
            // row height equals each card's column height.
            LazyRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(238.dp),
                state = state,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
                content = remember(list, data, index, onItemClick, onItemLongClick) {
                    {
                        // Only poster items are drawn; a tap reports the tapped item.
                        posterRowContent(
                            list.filterIsInstance<ShareCarPosterPreviewItem>(),
                            data,
                            index,
                            {},
                            onItemClick
                        )
                    }
                }
            )
        }
        // Action buttons
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = 15.dp, top = 2.dp, end = 15.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
            content = {
                PosterActionButton(
                    text = "模糊标价",
                    onClick = onBlurPriceClick
                )
                if (showFirstPayButton) {
                    // Shown only when the caller asks for it. Every button after the first gets a
                    // 10 dp start gap, so the spacing stays even whichever optional buttons are
                    // left out.
                    PosterActionButton(
                        text = "显示首付",
                        modifier = Modifier.padding(start = 10.dp),
                        onClick = onFirstPayClick
                    )
                }
                PosterActionButton(
                    text = "更换照片",
                    modifier = Modifier.padding(start = 10.dp),
                    onClick = onChangePhotoClick
                )
                if (showConfigButton) {
                    PosterActionButton(
                        text = "更换配置",
                        modifier = Modifier.padding(start = 10.dp),
                        onClick = onChangeConfigClick
                    )
                }
                PosterActionButton(
                    text = "批量下载",
                    modifier = Modifier.padding(start = 10.dp),
                    onClick = onBatchDownloadClick
                )
            }
        )
    }
    // Description input
    Column(
        modifier = Modifier
            .padding(start = 15.dp, top = 16.dp, end = 15.dp)
            .fillMaxWidth()
            .heightIn(min = 150.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(colorResource(id = R.color.color_F0F0F0)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The field is controlled: it shows only what the caller feeds back as description. Edits
        // pass through posterTextCallback, which keeps at most 2000 characters. The wrapper lambda
        // is remembered per onDescriptionChange.
        PosterTextField(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 150.dp)
                .padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
            value = description,
            placeholder = "填写车辆介绍...",
            fontSize = 13f,
            textColorRes = R.color.color_000000,
            onValueChange = remember(onDescriptionChange) {
                { posterTextCallback(onDescriptionChange, it) }
            }
        )
    }
    // Copy action buttons
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 15.dp, top = 14.dp, end = 15.dp),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Bottom,
        content = {
            PosterActionGroup(
                text = "自定义首段",
                hint = "长按自定义模板",
                onClick = onCustomHeaderClick,
                onLongClick = onCustomHeaderLongClick
            )
            PosterActionGroup(
                text = "自定义尾段",
                modifier = Modifier.padding(start = 10.dp),
                hint = "长按自定义模板",
                onClick = onCustomFooterClick,
                onLongClick = onCustomFooterLongClick
            )
            PosterActionGroup(
                text = "更换文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onChangeCopyClick
            )
            PosterActionGroup(
                text = "复制文案",
                modifier = Modifier.padding(start = 10.dp),
                onClick = onCopyTextClick
            )
        }
    )
}

/**
 * Emits the row's items in order: a 14 dp spacer, one card per poster, then another 14 dp spacer.
 * Because of the leading spacer, lazy-list positions are one higher than card indexes. A tap calls
 * onIndexSelected with the card's index first, then onSelect with the item.
 */
private fun LazyListScope.posterRowContent(
    posterPreviewItems: List<ShareCarPosterPreviewItem>,
    renderData: ShareCarMappedData,
    selectedPosterIndex: Int,
    onIndexSelected: (Int) -> Unit,
    onSelect: (ShareCarPosterPreviewItem) -> Unit
) {
    // The spacer keys are Strings and poster keys are Int ids, so the two kinds of key cannot
    // collide.
    item("poster_leading_space") {
        Spacer(Modifier.width(14.dp))
    }
    itemsIndexed(
        posterPreviewItems,
        key = { index, posterItem -> posterRowItemKey(renderData, index, posterItem) }
    ) { index, posterItem ->
        ShareCarPosterPreviewCard(
            item = posterItem,
            selected = index == selectedPosterIndex,
            renderData = renderData,
            onClick = {
                onIndexSelected(index)
                onSelect(posterItem)
            },
            modifier = Modifier.padding(horizontal = 5.dp)
        )
    }
    item("poster_trailing_space") {
        Spacer(Modifier.width(14.dp))
    }
}

/** Stable LazyRow key for a poster item, independent of its position. */
private fun posterRowItemKey(renderData: ShareCarMappedData, index: Int, item: ShareCarPosterPreviewItem): Any {
    // The index and the render data are ignored, so the key does not change when items move or
    // when the car's details or its QR code arrive: a card replaced while pressed drops the tap.
    // Keys must be unique across the row, including the two spacer keys, or the lazy list fails.
    return item.id
}

/** Forwards edited text, cut to at most 2000 characters. */
private fun posterTextCallback(onTextChange: (String) -> Unit, text: String) {
    // Example: a pasted text of 2005 characters is forwarded as its first 2000; shorter text
    // passes unchanged.
    onTextChange(text.take(2000))
}

/**
 * Draws one poster card inside a 238 dp tall tappable column with no ripple. Its content is chosen
 * in order: a loading skeleton when there is no image source at all, then the CSS template when it
 * produced views, otherwise a plain image. The selection border is drawn as a separate box over
 * the poster.
 */
@Composable
internal fun ShareCarPosterPreviewCard(
    item: ShareCarPosterPreviewItem,
    selected: Boolean,
    renderData: ShareCarMappedData,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A positive item width or height wins. Otherwise the width comes from the design ratio and
    // the height is 220.
    val cardWidth = previewWidth(item)
    val cardHeight = previewHeight(item)
    // Rebuilt only when the poster item or the render data change
    val cssData = remember(item, renderData) { buildPosterCssData(item, renderData) }
    // A template that yields no views falls back to the plain image rather than an empty card.
    val hasCssTemplate = cssData.views.isNotEmpty()
    val hasTemplateData = item.templateData != null
    // Without template data, own image URL or a usable image in renderData.imgList, only a skeleton is shown
    val canLoadImage = hasTemplateData || item.imageUrl.isNotBlank() || renderData.imgList.any {
        isUsablePosterImage(it)
    }
    // Remembered so the clickable keeps a single interaction source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = modifier
            .height(238.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The outer box is 12 dp taller than the poster, and both the poster and the border are
        // aligned to its bottom. Example: a 124×220 poster gets a 124×232 box whose top 12 dp stay
        // empty.
        Box(
            modifier = Modifier.width(cardWidth.dp).height((cardHeight + 12).dp),
            contentAlignment = Alignment.TopCenter
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .width(cardWidth.dp)
                    .height(cardHeight.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(colorResource(R.color.color_F0F0F0)),
                contentAlignment = Alignment.TopCenter
            ) {
                when {
                    !canLoadImage -> {
                        ShareCarPosterSkeleton(cardWidth, cardHeight)
                    }
                    hasCssTemplate -> {
                        // The renderer receives the card size in dp as floats. cssData was built
                        // against the item's design size, which is 750×1334 when the item has
                        // none.
                        SharePosterTemplateRenderComponent(
                            cssData,
                            cardWidth.toFloat(),
                            cardHeight.toFloat()
                        )
                    }
                    else -> {
                        // Uses the same choice as the template background: the item's usable URL,
                        // else the first usable imgList entry, else blank. A blank URL loads the
                        // empty drawable.
                        val imageUrl = posterItemImageUrl(item, renderData)
                        AsyncImage(
                            model = if (imageUrl.isBlank()) R.drawable.empty else imageUrl,
                            contentDescription = null,
                            contentScale = ContentScale.Fit,
                            modifier = Modifier
                                .width(cardWidth.dp)
                                .height(cardHeight.dp)
                                .clip(RoundedCornerShape(4.dp)),
                            placeholder = painterResource(R.drawable.empty),
                            error = painterResource(R.drawable.empty),
                            fallback = painterResource(R.drawable.empty)
                        )
                    }
                }
            }
            // The border box is drawn on top and has the poster's exact size, so the 5 dp border
            // covers the poster's edge without resizing it.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .width(cardWidth.dp)
                        .height(cardHeight.dp)
                        .border(5.dp, Color(0xFF00C400), RoundedCornerShape(4.dp))
                )
            }
        }
    }
}

/**
 * Shared by the skeleton card and the empty-row placeholder.
 */
private const val LOADING_TEXT = "加载中..."

/**
 * Same size, corner shape and grey fill as a loaded poster, so the row keeps its layout when an
 * image source arrives.
 */
@Composable
private fun ShareCarPosterSkeleton(width: Int, height: Int) {
    Column(
        modifier = Modifier
            .width(width.dp)
            .height(height.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(colorResource(R.color.color_F0F0F0))
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), RoundedCornerShape(4.dp)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Font sizes in this file pass through the display service's getFontSize before being
        // turned into sp.
        Text(
            text = LOADING_TEXT,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp
        )
    }
}

/**
 * Takes the full 238 dp strip height, so the section keeps its size while the poster list is
 * empty.
 */
@Composable
private fun ShareCarPosterEmpty() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(238.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = LOADING_TEXT,
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(12f).sp
        )
    }
}

/**
 * A BasicTextField that keeps no text state of its own: it shows value and reports edits. Blank
 * includes whitespace-only text, so a value of only spaces still shows the placeholder.
 */
@Composable
private fun PosterTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    fontSize: Float,
    textColorRes: Int,
    modifier: Modifier = Modifier
) {
    val textColor = colorResource(textColorRes)
    // The style is rebuilt on every recomposition from the requested size, scaled by the display
    // service, and the share template font.
    val textStyle = TextStyle(
        color = textColor,
        fontSize = getDisplayService().getFontSize(fontSize).sp,
        fontFamily = ShareTemplateFontFamily
    )
    val placeholderColor = colorResource(R.color.color_A9A9A9)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        textStyle = textStyle,
        cursorBrush = SolidColor(colorResource(R.color.color_C40000)),
        decorationBox = { innerTextField ->
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // Placeholder is shown underneath the field while the value is blank
                if (value.isBlank()) {
                    Text(
                        text = placeholder,
                        color = placeholderColor,
                        fontSize = getDisplayService().getFontSize(fontSize).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Called after the placeholder, so the editable text and the cursor are drawn on
                // top of it.
                innerTextField()
            }
        }
    )
}

// The poster's action group and action button composables,
// plus helpers that pick a poster template and resolve its preview image.

@Composable
private fun PosterActionGroup(
    text: String,
    modifier: Modifier = Modifier,
    hint: String = "-",
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    // Stacks a button over a hint line. The default hint "-" is still laid out but drawn
    // transparent, so groups with and without a hint have the same height and their buttons line
    // up in the bottom-aligned row.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null onLongClick makes the button use plain clickable.
        PosterActionButton(
            text = text,
            onClick = onClick,
            onLongClick = onLongClick
        )
        Text(
            text = hint,
            modifier = Modifier.padding(top = 6.dp),
            color = if (hint == "-") {
                Color.Transparent
            } else {
                colorResource(R.color.color_A9A9A9)
            },
            fontSize = displayService.getFontSize(10f).sp
        )
    }
}

@Composable
private fun PosterActionButton(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    // The button is a 23 dp pill with a thin border. With indication off, the only press feedback
    // is the background switching to the pressed color while the interaction source reports a
    // press.
    val shape = RoundedCornerShape(4.dp)
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // combinedClickable is used only when a long-press handler is given. Both branches share the
    // same interaction source, so the pressed color works in either case.
    val interactionModifier = if (onLongClick == null) {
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
    // The interaction modifier comes after clip, background and border but before padding, so the
    // whole pill, padding included, takes touches.
    Row(
        modifier = modifier
            .height(23.dp)
            .clip(shape)
            .background(
                colorResource(
                    if (pressed) R.color.color_pressed else R.color.color_FFFFFF
                )
            )
            .border(0.5.dp, colorResource(R.color.color_DCDCDC), shape)
            .then(interactionModifier)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // One line, no soft wrap and no font padding keep the label centred in the fixed 23 dp
        // height. A label that is too long ends in an ellipsis.
        Text(
            text = text,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(11f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))
        )
    }
}

/**
 * Returns null for an empty list. When isSold is true it returns the first item typed exactly 已售图,
 * falling back to the first item's id if there is none; otherwise it returns the first item's id.
 * The type match here is exact, unlike isSoldPosterTemplate.
 */
private fun List<ShareCarPosterPreviewItem>.firstSoldOrFirstId(isSold: Boolean): Int? = when {
    isEmpty() -> null
    isSold -> firstOrNull { it.templateType == "已售图" }.let { sold -> if (sold != null) sold.id else first().id }
    else -> first().id
}

/**
 * Only these five template types are shown, each with its own accepted index range. Any other
 * type, including a blank one, is hidden. Example: 中图 with templateIndex 5 passes, while 简图 with 5
 * does not.
 */
private fun ShareCarPosterPreviewItem.isDisplayPosterTemplate(): Boolean = when (templateType) {
    "已售图" -> templateIndex in 0..6
    "简图" -> templateIndex in 0..4
    "中图" -> templateIndex in 0..5
    "长图" -> templateIndex in 0..4
    "短图" -> templateIndex in 0..7
    else -> false
}

private fun ShareCarPosterPreviewItem.previewImageModel(
    renderData: ShareCarMappedData
): Any {
    val imageUrl = imageUrl.ifBlank { renderData.imgList.firstOrNull().orEmpty() }
    return if (imageUrl.isBlank()) R.drawable.empty else imageUrl
}

// Builds the CSS data and the template value map for the share-car poster,
// and derives the displayed price texts.

private fun buildPosterCssData(
    item: ShareCarPosterPreviewItem,
    renderData: ShareCarMappedData,
): PosterCssData {
    // The template is read from the poster entry of templateData.values and may be a JSONObject, a
    // map or a JSON string. A missing entry gives an empty string.
    val poster = asPosterTemplateJson(item.templateData?.values?.get("poster"))
    // Zero or negative design sizes fall back to 750×1334, the same defaults asPosterItem uses
    // when parsing.
    val layoutWidth = item.designWidth.takeIf { it > 0 } ?: 750
    val layoutHeight = item.designHeight.takeIf { it > 0 } ?: 1334
    // Passed to the builder as fallbackImageUrl. The value map also puts it in imgList[0] when the
    // list's first entry is blank.
    val backgroundImage = posterItemImageUrl(item, renderData)
    val templateValues = buildPosterTemplateValueMap(item, renderData)

    return buildTemplateCssData(
        BuildTemplateCssPayload(
            templateJson = poster,
            designWidth = layoutWidth,
            designHeight = layoutHeight,
            fallbackImageUrl = backgroundImage,
            valueMap = templateValues,
        )
    )
}

/**
 * Flattens the image, config, QR, shop, car and price data into dotted string keys that the
 * template can reference. Each key is written once, and the linked map keeps the order of
 * insertion.
 */
private fun buildPosterTemplateValueMap(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): Map<String, String> {
    val values = linkedMapOf<String, String>()

    fun put(key: String, value: String) {
        values[key] = value
    }

    val backgroundImage = posterItemImageUrl(item, data)
    // At least 20 image slots are filled, so templates can refer to imgList[0] through imgList[19]
    // even for short lists. Example: 3 images fill slots 0 to 2 from the list and slots 3 to 19
    // with empty strings, while 25 images give 25 slots.
    val imgListTemplateCount = maxOf(20, data.imgList.size)
    repeat(imgListTemplateCount) { index ->
        val rawUrl = data.imgList.getOrNull(index).orEmpty()
        // Only slot 0 borrows the background image when its entry is blank. So when the first
        // entry is empty but the item URL or a later entry is usable, the main image still has a
        // source.
        val templateUrl = rawUrl.ifBlank {
            if (index == 0) backgroundImage else ""
        }
        put("imgList[$index]", templateUrl)
    }

    // At most 12 configs are exported, and their count is published under its own key. A blank
    // config name sets that config's icon to display none.
    val configsTemplateCount = data.configs.size.coerceAtMost(12)
    put("__configs_count__", configsTemplateCount.toString())
    repeat(configsTemplateCount) { index ->
        val name = data.configs[index].name
        put("configs[$index].name", name)
        put("configs[$index].iconDisplay", if (name.isNotBlank()) "inline-block" else "none")
    }

    // The car's QR may be replaced by the item's fuzzy QR; see resolvePosterQrUrl.
    put("qr.url", resolvePosterQrUrl(item, data))
    put("customText", "")

    put("shop.storeName", data.shop.storeName)
    put("shop.storePortrait", data.shop.storePortrait)
    put("shop.uinfo.nickname", data.shop.uinfo.nickname)
    put("shop.uinfo.phone", data.shop.uinfo.phone)
    put("shop.uinfo.portraitUrl", data.shop.uinfo.portraitUrl)

    // Holds the masked text from posterPriceRaw, built from oldPrice or price, rather than
    // data.car.price as it stands.
    put("car.price", posterPriceRaw(item, data))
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
    put("car.stages", data.car.firstPay)
    put("car.posterPriceShort", posterPriceShort(item, data))
    put("car.posterPriceValue", posterPriceValue(item, data))
    put("car.posterPriceLabel", posterPriceLabel(item, data))
    // This and the display keys below hold CSS display values, inline-block or none, so the
    // template can switch spans on and off directly.
    put("car.priceLabel", if (isDownPaymentMode(item, data)) "首付：" else "售价：")
    put("car.posterPricePlain", posterPricePlain(item, data))
    put("car.posterPriceNoDownPayment", posterPriceNoDownPayment(item, data))
    put("car.posterPriceBlank", posterPriceBlank(item, data))
    put("car.posterPriceUnit", posterPriceUnit(item, data))
    put("car.posterPriceWanOrBlank", posterPriceWanOrBlank(item, data))
    put("car.posterPriceWanYuanOrBlank", posterPriceWanYuanOrBlank(item, data))
    put("car.posterPriceWanYuanDotOrBlank", posterPriceWanYuanDotOrBlank(item, data))
    put("car.posterPriceShoufuValue", posterPriceShoufuValue(item, data))
    put("car.posterPriceShoufuUnit", posterPriceShoufuUnit(item, data))
    put("car.posterPriceShoufuDisplay", if (isDownPaymentMode(item, data)) "inline-block" else "none")
    put("car.posterPriceWanDisplay", if (isPosterPriceValid(item, data)) "inline-block" else "none")
    put("car.posterPriceYuanDisplay", if (isPosterPriceValid(item, data) && !isDownPaymentMode(item, data)) "inline-block" else "none")
    // Down-payment mode wins over a valid price, and otherwise the tag is 面议. Example: fuzzyIndex
    // 4 with a non-blank firstPayVal gives 首付 even when the price is also valid.
    put("car.posterPriceTagText", when {
        isDownPaymentMode(item, data) -> "首付"
        isPosterPriceValid(item, data) -> "售价"
        else -> "面议"
    })

    return values
}

/**
 * Picks the poster's background image: the item's own URL when usable, else the first usable
 * imgList entry, else an empty string.
 */
private fun posterItemImageUrl(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    (item.imageUrl.takeIf { isUsablePosterImage(it) }
        ?: data.imgList.firstOrNull { isUsablePosterImage(it) }
        ?: "")

/**
 * Prefers the trimmed oldPrice and uses the trimmed price only when oldPrice is blank, then
 * applies the item's mask mode.
 */
private fun posterPriceRaw(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String {
    val oldPrice = data.car.oldPrice.trim().ifBlank { data.car.price.trim() }
    return fuzzyPosterPrice(oldPrice, item.fuzzyIndex)
}

// Masks price digits with 'x' according to fuzzyIndex; unknown modes yield "-1".
private fun fuzzyPosterPrice(source: String, fuzzyIndex: Int): String {
    // Empty stays empty, which isPosterPriceValid later treats as no price.
    if (source.isEmpty()) return source
    // The prices 0 and -1 are returned unchanged, as is any price under mode 0 or below and mode
    // 4, the down-payment mode.
    if (source == "0" || source == "-1" || fuzzyIndex <= 0 || fuzzyIndex == 4) return source

    fun replaceWithX(value: String): String = value.map { 'x' }.joinToString("")

    // Mode 1 hides the decimals: 12.58 becomes 12.xx and 12 becomes 12.x. Mode 2 hides the last
    // whole digit: 12.58 becomes 1x.58 and 12 becomes 1x. Any other mode returns -1, which counts
    // as invalid.
    return if (fuzzyIndex == 1) {
        if (!source.contains(".")) return "$source.x"
        val parts = source.split(".")
        val right = parts.getOrNull(1).orEmpty()
        "${parts.firstOrNull().orEmpty()}.${replaceWithX(right)}"
    } else if (fuzzyIndex == 2) {
        if (!source.contains(".")) return source.dropLast(1) + "x"
        val parts = source.split(".")
        val left = parts.firstOrNull().orEmpty()
        val right = parts.getOrNull(1).orEmpty()
        "${left.dropLast(1)}x.$right"
    } else {
        "-1"
    }
}

/**
 * Masked texts such as 1x or 12.xx still count as valid; only an empty text or -1 does not.
 */
private fun isPosterPriceValid(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): Boolean {
    val price = posterPriceRaw(item, data)
    return price.isNotEmpty() && price != "-1"
}

/**
 * Down-payment mode needs both mask mode 4 and a non-blank firstPayVal. Mode 4 with a blank
 * firstPayVal leaves the price unmasked and shows it as a plain price.
 */
private fun isDownPaymentMode(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): Boolean =
    item.fuzzyIndex == 4 && data.car.firstPayVal.trim().isNotEmpty()

/**
 * Each price text first checks validity, so an invalid price gives an empty string even in
 * down-payment mode. In down-payment mode this text is built from firstPayVal as it stands,
 * untrimmed, instead of the masked price.
 */
private fun posterPriceShort(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String {
    if (!isPosterPriceValid(item, data)) return ""
    return if (isDownPaymentMode(item, data)) {
        "\u9996\u4ed8 ${data.car.firstPayVal}\u4e07"
    } else {
        "${posterPriceRaw(item, data)}\u4e07"
    }
}

/**
 * Makes the same choice as posterPriceShort but without the leading escaped word and space.
 */
private fun posterPriceValue(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String {
    if (!isPosterPriceValid(item, data)) return ""
    return if (isDownPaymentMode(item, data)) {
        "${data.car.firstPayVal}\u4e07"
    } else {
        "${posterPriceRaw(item, data)}\u4e07"
    }
}

/**
 * Returns one of three fixed labels: one for an invalid price, one for down-payment mode, and one
 * for any other valid price.
 */
private fun posterPriceLabel(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String {
    if (!isPosterPriceValid(item, data)) return "\u4ef7\u683c\u9762\u8bae"
    return if (isDownPaymentMode(item, data)) "\u9996\u4ed8" else "\u60ca\u559c\u552e\u4ef7"
}

/**
 * Always the masked price with its suffix; down-payment mode is not considered.
 */
private fun posterPricePlain(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (!isPosterPriceValid(item, data)) {
        ""
    } else {
        "${posterPriceRaw(item, data)}\u4e07"
    }

/**
 * Empty in down-payment mode as well as for an invalid price.
 */
private fun posterPriceNoDownPayment(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (isPosterPriceValid(item, data) && !isDownPaymentMode(item, data)) {
        "${posterPriceRaw(item, data)}\u4e07"
    } else {
        ""
    }

/**
 * Returns four spaces instead of an empty string when the price is invalid. The OrBlank texts
 * below use the same filler.
 */
private fun posterPriceBlank(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (isPosterPriceValid(item, data)) posterPriceRaw(item, data) else "    "

private fun posterPriceUnit(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (isPosterPriceValid(item, data)) "\u4e07" else ""

private fun posterPriceWanOrBlank(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (isPosterPriceValid(item, data)) {
        "${posterPriceRaw(item, data)}\u4e07"
    } else {
        "    "
    }

/**
 * This and the next text differ from posterPriceWanOrBlank only in the longer escaped suffix added
 * to the masked price.
 */
private fun posterPriceWanYuanOrBlank(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (isPosterPriceValid(item, data)) {
        "${posterPriceRaw(item, data)}\u4e07\u5143"
    } else {
        "    "
    }

private fun posterPriceWanYuanDotOrBlank(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    if (isPosterPriceValid(item, data)) {
        "${posterPriceRaw(item, data)}\u4e07\u5143\u3002"
    } else {
        "    "
    }

/**
 * Down-payment mode gives the trimmed firstPayVal, and otherwise the masked price.
 * posterPriceShoufuUnit follows the same three cases, so a value and its unit always come from the
 * same case.
 */
private fun posterPriceShoufuValue(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    when {
        !isPosterPriceValid(item, data) -> ""
        isDownPaymentMode(item, data) -> data.car.firstPayVal.trim()
        else -> posterPriceRaw(item, data)
    }

private fun posterPriceShoufuUnit(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String =
    when {
        !isPosterPriceValid(item, data) -> ""
        isDownPaymentMode(item, data) -> "\u4e07\u5de6\u53f3"
        else -> "\u4e07"
    }

// The fuzzy QR value is either a direct link or a JSON object holding alternative QR codes.
private fun resolvePosterQrUrl(item: ShareCarPosterPreviewItem, data: ShareCarMappedData): String {
    val baseQr = data.qr.url
    val rawQr = item.fuzzyQr.trim()
    // Mask mode 0 or an empty fuzzy QR keeps the car's own QR. Negative modes still continue to
    // the checks below.
    if (item.fuzzyIndex == 0 || rawQr.isBlank()) return baseQr
    // Absolute http or https URLs and root-relative paths are used as they are.
    if (rawQr.startsWith("http://") || rawQr.startsWith("https://") || rawQr.startsWith("/")) return rawQr
    // Any other text must parse as a JSON object, or the car's own QR is used. Missing keys read
    // as empty strings through optString.
    val parsed = runCatching { JSONObject(rawQr) }.getOrNull() ?: return baseQr
    val originalQr = parsed.optString("qrcode").trim()
    val qr1 = parsed.optString("qrcode1").trim()
    val qr2 = parsed.optString("qrcode2").trim()
    // Sold templates try qrcode2, then qrcode, then qrcode1; other templates try qrcode1, then
    // qrcode, then qrcode2. The car's own QR is the last resort. Example: a non-sold item whose
    // JSON sets only qrcode2 gets qrcode2.
    return if (isSoldPosterTemplate(item)) {
        qr2.ifBlank { originalQr.ifBlank { qr1.ifBlank { baseQr } } }
    } else {
        qr1.ifBlank { originalQr.ifBlank { qr2.ifBlank { baseQr } } }
    }
}

private fun isSoldPosterTemplate(item: ShareCarPosterPreviewItem): Boolean {
    // The type is trimmed and matched on a substring, so any type that contains 已售 counts as sold.
    val type = item.templateType.trim()
    return type == "已售图" || type.contains("已售")
}

/**
 * Turns the template into a JSON string: null and JSON null become empty, maps are serialised
 * through JSONObject, strings are trimmed, and values of any other type give an empty string.
 */
private fun asPosterTemplateJson(value: Any?): String = when (value) {
    null, JSONObject.NULL -> ""
    is JSONObject -> value.toString()
    is Map<*, *> -> JSONObject(value).toString()
    is String -> value.trim()
    else -> ""
}

/**
 * Example: with no width and a 750×1334 design, the ratio is about 0.562 and 220 × 0.562 gives 123
 * dp. Without a design height the ratio is 0.62, giving 136. The result is clamped to 96..220.
 */
private fun previewWidth(item: ShareCarPosterPreviewItem): Int {
    item.width.takeIf { it > 0 }?.let { return it }
    val ratio = if (item.designHeight > 0) item.designWidth.toFloat() / item.designHeight else 0.62f
    return (220f * ratio).toInt().coerceIn(96, 220)
}

/**
 * Only a positive item height is used; otherwise the height is 220.
 */
private fun previewHeight(item: ShareCarPosterPreviewItem): Int {
    item.height.takeIf { it > 0 }?.let { return it }
    return 220
}

/**
 * Rejects blank strings, paths containing /static/icon/alpha.png, and names ending in alpha.png,
 * so none of these counts as a poster image.
 */
private fun isUsablePosterImage(value: String): Boolean {
    val text = value.trim()
    if (text.isBlank()) return false
    if (text.contains("/static/icon/alpha.png") || text.endsWith("alpha.png")) return false
    return true
}

/**
 * Accepts a list, a JSONArray, or a string holding a JSON array; anything else, a JSON object
 * included, gives no items. Entries that cannot become items are dropped, but their positions
 * still count as default ids for the entries after them.
 */
private fun asPosterItems(value: Any?): List<ShareCarPosterPreviewItem> {
    return when (val parsed = parsePosterJsonValue(value)) {
        is List<*> -> parsed.mapIndexedNotNull { index, item -> asPosterItem(item, index) }
        is org.json.JSONArray -> (0 until parsed.length()).mapNotNull { index -> asPosterItem(parsed.opt(index), index) }
        else -> emptyList()
    }
}

/**
 * Ready-made items pass through unchanged. Any other entry must be a map, a JSON object, or a
 * string holding one. Missing numbers get defaults: a 750×1334 design, an id equal to the entry's
 * position, and a preview height of 220.
 */
private fun asPosterItem(value: Any?, index: Int): ShareCarPosterPreviewItem? {
    if (value is ShareCarPosterPreviewItem) return value
    val map = asPosterMap(value) ?: return null
    val designWidth = asInt(map["designWidth"], 750)
    val designHeight = asInt(map["designHeight"], 1334)
    // A zero or negative height becomes 220 before the width is derived from it.
    val previewHeight = asInt(map["height"], 220).takeIf { it > 0 } ?: 220
    // A positive width given in the map wins; otherwise the width comes from the design ratio at
    // the preview height. Example: 750×1334 at height 220 gives 123.
    return ShareCarPosterPreviewItem(
        id = asInt(map["id"], index),
        templateType = asString(map["templateType"]),
        templateIndex = asInt(map["templateIndex"]),
        designWidth = designWidth,
        designHeight = designHeight,
        templateData = asPosterPresetTemplateData(map["templateData"]),
        imageUrl = asString(map["imageUrl"]),
        width = asInt(map["width"], calculatePosterPreviewWidth(designWidth, designHeight, previewHeight)).takeIf { it > 0 }
            ?: calculatePosterPreviewWidth(designWidth, designHeight, previewHeight),
        height = previewHeight,
        showShoufu = asBoolean(map["showShoufu"]),
        showConfig = asBoolean(map["showConfig"]),
        fuzzyIndex = asInt(map["fuzzyIndex"]),
        fuzzyQr = asString(map["fuzzyQr"])
    )
}

/**
 * Returns 140 when any input is zero or negative. Otherwise the design ratio is scaled to the
 * preview height and clamped to 96..220. Example: 1080×1080 at 220 gives 220, and 300×1334 at 220
 * gives 49, which is clamped up to 96.
 */
private fun calculatePosterPreviewWidth(designWidth: Int, designHeight: Int, previewHeight: Int): Int {
    if (designWidth <= 0 || designHeight <= 0 || previewHeight <= 0) return 140
    return (previewHeight * (designWidth.toFloat() / designHeight)).toInt().coerceIn(96, 220)
}

/**
 * Ready-made data passes through unchanged. Otherwise the size is read from a size sub-map, and
 * values keeps every non-null entry of the whole map, including size itself and the poster
 * template that buildPosterCssData reads.
 */
private fun asPosterPresetTemplateData(value: Any?): PosterPresetTemplateData? {
    if (value is PosterPresetTemplateData) return value
    val map = asPosterMap(value) ?: return null
    val size = asPosterMap(map["size"])?.let { sizeMap ->
        PosterTemplateSize(asInt(sizeMap["width"]), asInt(sizeMap["height"]))
    }
    return PosterPresetTemplateData(size = size, values = map.filterValues { it != null }.mapValues { it.value!! })
}

/**
 * Anything other than ready mapped data, a plain map included, gives the default mapped data.
 */
private fun asShareCarMappedData(value: Any?): ShareCarMappedData {
    return value as? ShareCarMappedData ?: createDefaultShareCarMappedData()
}

/**
 * Only a string whose trimmed text starts with { or [ is parsed. Other values, and strings that
 * fail to parse, come back unchanged and untrimmed, so callers then see the original string.
 */
private fun parsePosterJsonValue(value: Any?): Any? {
    if (value !is String) return value
    val text = value.trim()
    if (text.isEmpty()) return value
    if (!text.startsWith("{") && !text.startsWith("[")) return value
    return try {
        if (text.startsWith("{")) JSONObject(text) else org.json.JSONArray(text)
    } catch (e: Exception) {
        value
    }
}

/**
 * Maps are cast without checking their key types. JSON objects are copied into an
 * insertion-ordered map with JSONObject.NULL turned into Kotlin null, so later null checks work
 * the same for both sources.
 */
@Suppress("UNCHECKED_CAST")
private fun asPosterMap(value: Any?): Map<String, Any?>? {
    return when (val parsed = parsePosterJsonValue(value)) {
        is Map<*, *> -> parsed as Map<String, Any?>
        is JSONObject -> LinkedHashMap<String, Any?>().apply {
            val keys = parsed.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                put(key, if (parsed.opt(key) == JSONObject.NULL) null else parsed.opt(key))
            }
        }
        else -> null
    }
}

/**
 * Numbers and booleans are turned into text. null, JSON null and any other type give the default,
 * and strings are returned untrimmed.
 */
private fun asString(value: Any?, defaultValue: String = ""): String = when (value) {
    null, JSONObject.NULL -> defaultValue
    is String -> value
    is Number -> value.toString()
    is Boolean -> value.toString()
    else -> defaultValue
}

/**
 * Fractions are cut toward zero, so 3.9 and the string "3.9" both give 3. Long values outside the
 * Int range keep only their low 32 bits. Strings that do not parse, and other types, give the
 * default.
 */
private fun asInt(value: Any?, defaultValue: Int = 0): Int = when (value) {
    is Int -> value
    is Long -> value.toInt()
    is Double -> value.toInt()
    is Float -> value.toInt()
    is Number -> value.toInt()
    is String -> value.toDoubleOrNull()?.toInt() ?: defaultValue
    else -> defaultValue
}

/**
 * A number is true when it is non-zero after toInt, so 0.5 is false. Strings are trimmed and
 * lowercased, then matched against a fixed list of yes and no words; anything else gives the
 * default.
 */
private fun asBoolean(value: Any?, defaultValue: Boolean = false): Boolean = when (value) {
    is Boolean -> value
    is Number -> value.toInt() != 0
    is String -> when (value.trim().lowercase()) {
        "1", "true", "y", "yes", "是" -> true
        "0", "false", "n", "no", "否" -> false
        else -> defaultValue
    }
    else -> defaultValue
}

/**
 * A value that is not a no-argument function gives a no-op action.
 */
private fun asPosterClickAction(value: Any?): () -> Unit {
    return value as? (() -> Unit) ?: { Unit }
}
