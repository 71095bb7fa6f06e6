/*
 * Builds a shop filter header in Compose with three stacked sections: a search row with a
 * promotion button laid over its right end, a row of filter buttons, and an optional horizontally
 * scrolling strip of selected-filter tags with a clear button. Which filter buttons appear, and
 * which one takes the left or right edge styling, depends on isMarket and carportCount. Every tap
 * goes out through a caller-supplied callback, and the header keeps no filter state of its own
 * beyond scroll position and per-button press flags. Each filter button routes its click through
 * shopFilterPressEffect, which shows a pressed background, waits one frame, calls the latest
 * handler and then clears its flags.
 */
package cn.valrorio.shop.pages.home.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.PressPosition
import cn.valrorio.common.components.PressSide
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.pressEffectClickable
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.shop.R
import kotlinx.coroutines.launch

/**
 * All displayed data arrives as parameters and each interaction leaves through a callback. Tag
 * removal reports an index into selectedList as passed in, not a position among the tags on
 * screen.
 */
@Composable
fun ShopFilter(
    isMarket: Boolean = false,
    carportCount: Int = 0,
    selectedList: List<ShopFilterSelectedItem> = emptyList(),
    showSelectedList: Boolean = true,
    searchText: String = "",
    onSearchTextChange: (String) -> Unit = {},
    onSearchSubmit: (String) -> Unit = {},
    onSearchBlur: (String) -> Unit = {},
    onPopularizeShop: () -> Unit = {},
    onShop: () -> Unit = {},
    onBrandPick: () -> Unit = {},
    onCarportClick: () -> Unit = {},
    onSortClick: () -> Unit = {},
    onPriceRatePick: () -> Unit = {},
    onFilterPick: () -> Unit = {},
    onAdjustPrice: () -> Unit = {},
    onRemoveSelectedClick: (Int) -> Unit = {},
    onClearSelectedClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // 过滤掉空字符串或只包含空字符串的筛选项
    val validSelectedList = selectedList.mapIndexedNotNull { index, item ->
        val validValues = item.value.map { it.trim() }.filter { it.isNotBlank() }
        // Values are trimmed and blank ones dropped, and an item left with no values is removed,
        // while the survivors keep their original index; for items [[" "], ["A ", ""], ["B"]] the
        // result is [(1, ["A"]), (2, ["B"])], so tapping the first visible tag reports 1.
        if (validValues.isNotEmpty()) index to item.copy(value = validValues) else null
    }
    // 市场模式下搜索区域上下 padding 5dp，其他 2dp
    val searchTopPadding = if (isMarket) 5.dp else 2.dp
    
    // Heights are fixed per section: 45dp for search, 35dp for buttons and 30dp for the selected
    // strip, which appears only when it has something to show.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // 第1行：搜索区域 + 推广店铺（高度45dp）
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .background(colorResource(R.color.color_FFFFFF))
        ) {
            // The 105dp spacer at the end of this Row reserves the area that PopularizeShopButton,
            // also 105dp wide, covers from the enclosing Box, so the two widths must change
            // together or the search bar will overlap the button or leave a gap.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(45.dp)
                    .padding(
                        top = searchTopPadding,
                        bottom = searchTopPadding
                    ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // 搜索输入框占满
                SearchInputBar(
                    modifier = Modifier
                        .weight(1f)
                        .padding(
                            start = 15.dp,
                            end = 10.dp
                        ),
                    placeholder = "搜索",
                    text = searchText,
                    inputFontWeight = FontWeight.Bold,
                    inputColor = Color(0xFFC40000),
                    enterKeyType = ImeAction.Search,
                    onTextChange = onSearchTextChange,
                    onTextSubmit = onSearchSubmit,
                    onTextBlur = onSearchBlur
                )
                // 为右侧推广店铺按钮预留空间
                Spacer(modifier = Modifier.width(105.dp))
            }
            // Declared after the Row inside the Box, so it draws on top of the reserved space and
            // is pinned to the right edge.
            PopularizeShopButton(
                onClick = onPopularizeShop,
                modifier = Modifier.align(Alignment.CenterEnd)
            )
        }
        
        // 第2行：筛选按钮区域（高度35dp，所有item的点击范围为此高度）
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(35.dp)
                .background(colorResource(R.color.color_FFFFFF)),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Market mode adds a leading "全部" button that calls onShop and always takes the left
            // edge styling.
            if (isMarket) {
                FilterTextButton(
                    text = "全部",
                    isFirst = true,
                    onClick = onShop
                )
            }
            // A second "全部" button, calling onCarportClick, appears whenever carportCount is
            // positive, so market mode with a positive count shows two; it takes the left edge and
            // a 15dp inset only outside market mode.
            if (carportCount > 0) {
                FilterTextButton(
                    text = "全部",
                    isFirst = !isMarket,
                    edgeContentInset = if (isMarket) 0.dp else 15.dp,
                    onClick = onCarportClick
                )
            }
            // "车型" becomes the first button only when neither earlier button is shown:
            // isMarket=false with carportCount=0 gives isFirst=true and a 15dp inset, while
            // isMarket=false with carportCount=3 gives isFirst=false and 0dp.
            FilterTextButton(
                text = "车型",
                isFirst = !isMarket && carportCount <= 0,
                edgeContentInset = if (!isMarket && carportCount <= 0) 15.dp else 0.dp,
                onClick = onBrandPick
            )
            // "排序" and "价格" are always middle buttons, with Normal position and both sides tight.
            FilterTextButton(
                text = "排序",
                onClick = onSortClick
            )
            FilterTextButton(
                text = "价格",
                onClick = onPriceRatePick
            )
            // In market mode "筛选" is the last item and takes the right edge with a 15dp inset;
            // otherwise the batch price button after it takes that role.
            FilterTextButton(
                text = "筛选",
                isLast = isMarket,
                edgeContentInset = if (isMarket) 15.dp else 0.dp,
                onClick = onFilterPick
            )
            // Built by hand rather than through FilterTextButton because it uses a different arrow
            // drawable and a color_272727 tint, but it gets the same right-edge press behaviour as
            // a last button.
            if (!isMarket)
                Row(
                    modifier = Modifier
                        .height(35.dp)
                        .shopFilterPressEffect(
                            position = PressPosition.Right,
                            tightSides = setOf(PressSide.Left),
                            edgeContentInset = 15.dp,
                            onClick = onAdjustPrice
                        ),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    FilterLabel(text = "批量调价")
                    Image(
                        painter = painterResource(id = cn.valrorio.common.R.drawable.home_name_arrow),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 2.5.dp)
                            .size(10.dp),
                        colorFilter = ColorFilter.tint(colorResource(R.color.color_272727))
                    )
                }
        }
        
        // 筛选选中项可水平滑动展示（选中时才展示，可选隐藏）
        if (showSelectedList && validSelectedList.isNotEmpty()) {
            // Shown only when showSelectedList is true and at least one item survived the blank
            // filtering.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(30.dp)
                    .background(colorResource(R.color.color_F0F0F0))
            ) {
                // The 30dp end padding stops the scrolling tags short of the 30dp clear button
                // pinned at CenterEnd, so no tag scrolls underneath it, and the trailing 10dp
                // spacer leaves a gap after the last tag.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(30.dp)
                        .padding(end = 30.dp)
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // remember is keyed on both the callback and the original index, so each tag
                    // receives the same lambda instance across recompositions until either key
                    // changes.
                    validSelectedList.forEach { (validIndex, item) ->
                        val handleClick = remember(onRemoveSelectedClick, validIndex) { { onRemoveSelectedClick(validIndex) } }
                        SelectedTag(item = item, onClick = handleClick)
                    }
                    Spacer(modifier = Modifier.width(10.dp))
                }
                // Clears every selection through onClearSelectedClick without passing any index;
                // its background matches the strip color.
                Row(
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .width(30.dp)
                        .height(30.dp)
                        .background(colorResource(R.color.color_F0F0F0))
                        .clickable(onClick = onClearSelectedClick),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.delete_old),
                        contentDescription = null,
                        modifier = Modifier
                            .padding(start = 8.dp)
                            .size(14.dp)
                    )
                }
            }
        }
    }
}


/**
 * The row is 105dp wide to match the reserved spacer, and the press effect gives it a 15dp
 * right-edge inset. wrapContentHeight with unbounded=true lets the content measure at its own
 * height (24.5dp image plus 20dp padding, 44.5dp in total) and centres it vertically. The padding
 * is applied after the press effect, so the pressed background also covers the padded area.
 */
@Composable
private fun PopularizeShopButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .width(105.dp)
            .wrapContentHeight(Alignment.CenterVertically, true)
            .shopFilterPressEffect(
                position = PressPosition.Right,
                tightSides = setOf(PressSide.Left),
                edgeContentInset = 15.dp,
                onClick = onClick
            )
            .padding(top = 10.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
            painter = painterResource(id = R.drawable.popularize_shop),
            contentDescription = null,
            modifier = Modifier.size(width = 85.dp, height = 24.5.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * The edgeContentInset default is derived from isFirst: 15dp for a first button and 0dp otherwise,
 * so callers only pass it to override that rule.
 */
@Composable
private fun FilterTextButton(
    text: String,
    isFirst: Boolean = false,
    isLast: Boolean = false,
    edgeContentInset: Dp = if (isFirst) 15.dp else 0.dp,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
                .height(35.dp)
                .shopFilterPressEffect(position = when {
                    // isFirst is checked before isLast, so a button flagged as both is treated as
                    // Left, with only its right side tight.
                    isFirst -> PressPosition.Left
                    isLast -> PressPosition.Right
                    else -> PressPosition.Normal
                }, tightSides = when {
                    isFirst -> setOf(PressSide.Right)
                    isLast -> setOf(PressSide.Left)
                    else -> setOf(PressSide.Left, PressSide.Right)
                },
                edgeContentInset = edgeContentInset,
                onClick = onClick
                    ),
        horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            FilterLabel(text = text)
            Image(
            painter = painterResource(id = R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 2.5.dp)
                .size(10.dp),
            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
        )
    }
}

/**
 * Kept to one unwrapped line and clipped at its bounds; the 13 size goes through
 * getDisplayService().getFontSize before being used as sp.
 */
@Composable
private fun FilterLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        modifier = modifier,
        text = text,
        color = colorResource(R.color.color_333333),
        fontSize = getDisplayService().getFontSize(13f).sp,
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1
    )
}

/**
 * Per-button press handling. interactionState controls the pressed background and clickingState
 * blocks re-entry; both are remembered for each call site.
 */
@Composable
private fun Modifier.shopFilterPressEffect(
    position: PressPosition,
    tightSides: Set<PressSide> = emptySet(),
    edgeContentInset: Dp = 0.dp,
    onClick: () -> Unit
): Modifier {
    val coroutineScope = rememberCoroutineScope()
    // The coroutine reads onClick through this state, so it runs the newest handler even if a
    // recomposition replaced it between the tap and the next frame.
    val currentOnClick = rememberUpdatedState(onClick)
    val interactionState = remember { mutableStateOf(false) }
    // While a click is pending, further taps return early instead of queuing a second handler
    // call.
    val clickingState = remember { mutableStateOf(false) }
    // Corners are square on the screen-edge side and 3dp on the inner side: Left rounds only its
    // end corners, Right only its start corners, FullRow has none and Normal rounds all four.
    val shape = remember(position) {
        when (position) {
            PressPosition.Left -> RoundedCornerShape(topStart = 0.dp, topEnd = 3.dp, bottomEnd = 3.dp, bottomStart = 0.dp)
            PressPosition.Right -> RoundedCornerShape(topStart = 3.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 3.dp)
            PressPosition.FullRow -> RoundedCornerShape(0.dp)
            PressPosition.Normal -> RoundedCornerShape(3.dp)
        }
    }
    // The pressed color is painted with the position's shape only while interactionState is true,
    // which lasts from the tap until the handler returns.
    val modifier = this
        .background(
            color = if (interactionState.value)
                colorResource(R.color.color_pressed)
            else
                Color.Transparent,
            shape = shape)
    return modifier.pressEffectClickable(
        position = position, tightSides = tightSides, edgeContentInset = edgeContentInset
    ) {
        if (clickingState.value) return@pressEffectClickable
        clickingState.value = true
        interactionState.value = true
        // withFrameNanos suspends until the next frame, so the pressed background is drawn once
        // before the handler runs; after that both flags are reset in order.
        coroutineScope.launch {
            // 执行点击后复位按下状态
            withFrameNanos { }
            currentOnClick.value.invoke()
            interactionState.value = false
            clickingState.value = false
        }
    }
}

/**
 * The outer 10dp start padding comes before the clip, so it spaces tags apart outside the white
 * rounded background; the inner 10dp padding comes after clickable, inside the tappable area.
 * Tapping anywhere on the tag calls onClick, not only on the close icon.
 */
@Composable
private fun SelectedTag(item: ShopFilterSelectedItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(colorResource(R.color.color_FFFFFF))
            .clickable(onClick = onClick)
            .padding(start = 10.dp, end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each value is drawn as its own single-line, ellipsized text with a 5dp gap after it;
        // ShopFilter has already trimmed the values and removed blank ones.
        item.value.forEach { value ->
            Text(
                modifier = Modifier.padding(end = 5.dp),
                text = value,
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The close icon is only a visual marker, since the click handler sits on the whole Row.
        Image(
            painter = painterResource(id = R.drawable.close),
            contentDescription = null,
            modifier = Modifier.size(9.dp)
        )
    }
}
