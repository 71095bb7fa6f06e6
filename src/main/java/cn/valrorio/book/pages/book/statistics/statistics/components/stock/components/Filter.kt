/*
 * Draws a stock-statistics filter panel in Compose: a full-width white column with three
 * fixed-height rows of controls and, when conditions are selected, a scrollable tag bar.
 * Everything is driven by a StockFilterPanelParamView, a selected-tag list and callbacks from the
 * caller. A tap only invokes the matching lambda, so a new date, price or selection appears only
 * after the caller passes new arguments and the panel recomposes. The only remembered state is the
 * tag bar's scroll position and, per control, the press highlight kept by clickablePressed. Every
 * clickable control goes through clickablePressed, which tints its background while pressed and
 * for 100 ms after a click.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.stock.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import kotlinx.coroutines.delay

/**
 * Every parameter has a default, so the panel can be called with no arguments; it then renders
 * whatever StockFilterPanelParamView() holds, and every callback does nothing.
 */
@Composable
fun StockStatisticsFilterPanel(
    view: StockFilterPanelParamView = StockFilterPanelParamView(),
    isInuseDateType: Boolean = false,
    selectedList: List<StockSelectedTagItem> = emptyList(),
    onDateTypeClick: () -> Unit = {},
    onStartInuseDateChange: () -> Unit = {},
    onEndInuseDateChange: () -> Unit = {},
    onStartDateChange: () -> Unit = {},
    onEndDateChange: () -> Unit = {},
    onSelectAllClick: () -> Unit = {},
    onStartPricePicker: () -> Unit = {},
    onEndPricePicker: () -> Unit = {},
    onGetcarPersonPick: () -> Unit = {},
    onPayPersonPick: () -> Unit = {},
    onPayeePersonPick: () -> Unit = {},
    onFilterClick: () -> Unit = {},
    onRemoveSelectedClick: (Int) -> Unit = {},
    onClearSelectedClick: () -> Unit = {},
) {
    /**
     * 库存分析的整组筛选面板。
     * 包含三排筛选控件和一条可横向滚动的已选标签栏。
     */
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // 第一行：日期筛选与全选入口。
        StockDateFilterRow(
            view = view,
            isInuseDateType = isInuseDateType,
            onDateTypeClick = onDateTypeClick,
            onStartInuseDateChange = onStartInuseDateChange,
            onEndInuseDateChange = onEndInuseDateChange,
            onStartDateChange = onStartDateChange,
            onEndDateChange = onEndDateChange,
            onSelectAllClick = onSelectAllClick,
        )
        // 第二行：成本区间筛选。
        StockPriceFilterRow(
            startPrice = view.startPrice,
            endPrice = view.endPrice,
            onStartPricePicker = onStartPricePicker,
            onEndPricePicker = onEndPricePicker,
        )
        // 第三行：人员筛选和最终筛选按钮。
        StockQuickFilterRow(
            onGetcarPersonPick = onGetcarPersonPick,
            onPayPersonPick = onPayPersonPick,
            onPayeePersonPick = onPayeePersonPick,
            onFilterClick = onFilterClick,
        )
        // 有已选条件时显示在最后一行。
        if (selectedList.isNotEmpty()) {
            // StockSelectedTagBar also returns early on an empty list, so the two checks agree;
            // dropping this one would still draw nothing for an empty list.
            StockSelectedTagBar(
                list = selectedList,
                onTapTag = onRemoveSelectedClick,
                onClear = onClearSelectedClick,
            )
        }
    }
}

/**
 * Forwards every argument unchanged to StockStatisticsFilterPanel, with identical defaults, so the
 * two entry points render the same panel; a parameter added to one must also be added and passed
 * through here.
 */
@Composable
fun CashbookStatisticsStockFilterPanel(
    view: StockFilterPanelParamView = StockFilterPanelParamView(),
    isInuseDateType: Boolean = false,
    selectedList: List<StockSelectedTagItem> = emptyList(),
    onDateTypeClick: () -> Unit = {},
    onStartInuseDateChange: () -> Unit = {},
    onEndInuseDateChange: () -> Unit = {},
    onStartDateChange: () -> Unit = {},
    onEndDateChange: () -> Unit = {},
    onSelectAllClick: () -> Unit = {},
    onStartPricePicker: () -> Unit = {},
    onEndPricePicker: () -> Unit = {},
    onGetcarPersonPick: () -> Unit = {},
    onPayPersonPick: () -> Unit = {},
    onPayeePersonPick: () -> Unit = {},
    onFilterClick: () -> Unit = {},
    onRemoveSelectedClick: (Int) -> Unit = {},
    onClearSelectedClick: () -> Unit = {},
) {
    StockStatisticsFilterPanel(
        view = view,
        isInuseDateType = isInuseDateType,
        selectedList = selectedList,
        onDateTypeClick = onDateTypeClick,
        onStartInuseDateChange = onStartInuseDateChange,
        onEndInuseDateChange = onEndInuseDateChange,
        onStartDateChange = onStartDateChange,
        onEndDateChange = onEndDateChange,
        onSelectAllClick = onSelectAllClick,
        onStartPricePicker = onStartPricePicker,
        onEndPricePicker = onEndPricePicker,
        onGetcarPersonPick = onGetcarPersonPick,
        onPayPersonPick = onPayPersonPick,
        onPayeePersonPick = onPayeePersonPick,
        onFilterClick = onFilterClick,
        onRemoveSelectedClick = onRemoveSelectedClick,
        onClearSelectedClick = onClearSelectedClick,
    )
}

/**
 * The date-type button takes only its content width, the date pair takes all remaining width
 * through weight(1f), and the select-all button is fixed at 60dp, so long dates shrink instead of
 * pushing the button off the row.
 */
@Composable
private fun StockDateFilterRow(
    view: StockFilterPanelParamView,
    isInuseDateType: Boolean,
    onDateTypeClick: () -> Unit,
    onStartInuseDateChange: () -> Unit,
    onEndInuseDateChange: () -> Unit,
    onStartDateChange: () -> Unit,
    onEndDateChange: () -> Unit,
    onSelectAllClick: () -> Unit,
) {
    /**
     * 第一行：日期类型 / 起止日期 / 全选（反选）。
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StockDateTypeButton(
            text = view.dateType,
            onClick = onDateTypeClick,
        )
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only one date pair is composed at a time: true shows startInuseDate/endInuseDate
            // wired to the inuse callbacks, false shows startDate/endDate wired to the plain ones.
            // The hidden pair's callbacks therefore cannot fire.
            if (isInuseDateType) {
                // Both boxes carry weight(1f), so they split the width left over by the separator
                // equally.
                StockDateBox(
                    text = displayDateText(view.startInuseDate),
                    modifier = Modifier.weight(1f),
                    onClick = onStartInuseDateChange,
                )
                StockRangeSeparator()
                StockDateBox(
                    text = displayDateText(view.endInuseDate),
                    modifier = Modifier.weight(1f),
                    onClick = onEndInuseDateChange,
                )
            } else {
                StockDateBox(
                    text = displayDateText(view.startDate),
                    modifier = Modifier.weight(1f),
                    onClick = onStartDateChange,
                )
                StockRangeSeparator()
                StockDateBox(
                    text = displayDateText(view.endDate),
                    modifier = Modifier.weight(1f),
                    onClick = onEndDateChange,
                )
            }
        }
        // The label depends only on view.selectAll, so the caller must flip that flag for the text
        // to change. The width is narrowed from the default 74dp to 60dp. With end alignment and
        // 10dp end padding the text sits at the right edge, so only the left corners of the
        // pressed shape are rounded.
        StockSelectorButton(
            text = if (view.selectAll) "反选" else "全选",
            buttonWidth = 60.dp,
            contentEndPadding = 10.dp,
            contentArrangement = Arrangement.End,
            pressedShape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
            onTap = onSelectAllClick,
        )
    }
}

/**
 * The highlight depends on an exact match with the label string. Any other text, including the
 * same words with extra spaces, renders black and normal weight.
 */
@Composable
private fun StockDateTypeButton(
    text: String,
    onClick: () -> Unit,
) {
    /**
     * 日期类型切换按钮；为“收车日期”时文字加粗并显示绿色。
     */
    val isCarInDate = text == "收车日期"
    // clickablePressed is applied before padding, so the tinted background and the touch area
    // include the padding. Only the right corners are rounded because this is the first child,
    // flush with the row's left edge.
    Row(
        modifier = Modifier
            .height(30.dp)
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
                onClick = onClick,
            )
            .padding(start = 10.dp, end = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(if (isCarInDate) R.color.color_279F45 else R.color.color_000000),
            fontSize = getDisplayService().getFontSize(12F).sp,
            fontWeight = if (isCarInDate) FontWeight.Bold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        StockFilterArrow(Modifier.padding(start = 5.dp))
    }
}

/**
 * The border uses the same 3dp shape as the clip and the press tint, so the outline, the tint and
 * the clipped content share the same rounded corners.
 */
@Composable
private fun StockDateBox(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    /**
     * 日期文本字号在显示服务给出的 9 到 12 号之间自动缩放。
     */
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(3.dp))
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_F0F0F0),
                shape = RoundedCornerShape(3.dp)
            )
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(3.dp),
                onClick = onClick,
            ).padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text takes weight(1f) so the trailing arrow always keeps its space. With autoSize
        // the font steps down in 0.5sp increments between the scaled 9 and 12 sizes to fit one
        // line. softWrap is false and overflow is Clip, so text that still does not fit at the
        // minimum size is cut off with no ellipsis.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12F).sp,
            autoSize = TextAutoSize.StepBased(
                minFontSize = getDisplayService().getFontSize(9F).sp,
                maxFontSize = getDisplayService().getFontSize(12F).sp,
                stepSize = 0.5.sp
            ),
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
        )
        StockFilterArrow(Modifier.padding(start = 5.dp).requiredSize(10.dp))
    }
}

/**
 * The grey label takes its own width and the weighted inner row gets the rest, with 10dp margins
 * on both sides.
 */
@Composable
private fun StockPriceFilterRow(
    startPrice: String,
    endPrice: String,
    onStartPricePicker: () -> Unit,
    onEndPricePicker: () -> Unit,
) {
    /**
     * 第二行：车辆成本区间。
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "车辆成本",
            modifier = Modifier.padding(start = 10.dp),
            color = colorResource(R.color.color_C4C4C4),
            fontSize = getDisplayService().getFontSize(13F).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StockPriceBox(
                text = startPrice,
                modifier = Modifier.weight(1f),
                onClick = onStartPricePicker,
            )
            StockRangeSeparator()
            StockPriceBox(
                text = endPrice,
                modifier = Modifier.weight(1f),
                onClick = onEndPricePicker,
            )
        }
    }
}

@Composable
private fun StockPriceBox(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    /**
     * 未输入金额时使用占位文案，输入后切回正式黑色字体。
     */
    val hasValue = text.isNotBlank()
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(3.dp))
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_F0F0F0),
                shape = RoundedCornerShape(3.dp)
            )
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(3.dp),
                onClick = onClick,
            ).padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The amount has weight(1f) and ends in an ellipsis, so a long value is shortened while
        // the unit text after it stays fully visible.
        Text(
            text = if (hasValue) text else "输入金额",
            modifier = Modifier.weight(1f),
            color = colorResource(if (hasValue) R.color.color_000000 else R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13F).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The unit is always shown, even next to the placeholder.
        Text(
            text = "元",
            color = colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(13F).sp,
        )
    }
}

/**
 * The 5dp horizontal padding on each side sets the gap between the two boxes of a range.
 */
@Composable
private fun StockRangeSeparator() {
    /**
     * 日期和金额区间共用的短横线分隔符。
     */
    Text(
        text = "-",
        modifier = Modifier.padding(horizontal = 5.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(13F).sp,
    )
}

/**
 * The four buttons have fixed widths (74dp each by default, 296dp total), and SpaceBetween spreads
 * the leftover width evenly into the three gaps. This row is 34dp tall, unlike the 40dp rows
 * above.
 */
@Composable
private fun StockQuickFilterRow(
    onGetcarPersonPick: () -> Unit,
    onPayPersonPick: () -> Unit,
    onPayeePersonPick: () -> Unit,
    onFilterClick: () -> Unit,
) {
    /**
     * 第三行：收车人 / 付款人 / 收款人 / 筛选。
     */
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The first and last buttons mirror each other. This one has 10dp start padding and rounds
        // only its right corners because it sits against the row's left edge. The last one has
        // 10dp end padding, end-aligned content and rounds only its left corners.
        StockSelectorButton(
            text = "收车人",
            contentStartPadding = 10.dp,
            pressedShape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
            onTap = onGetcarPersonPick,
        )
        // The middle buttons use all defaults: 74dp wide, centred content and a fully rounded 3dp
        // press shape.
        StockSelectorButton(
            text = "付款人",
            onTap = onPayPersonPick,
        )
        StockSelectorButton(
            text = "收款人",
            onTap = onPayeePersonPick,
        )
        StockSelectorButton(
            text = "筛选",
            contentEndPadding = 10.dp,
            contentArrangement = Arrangement.End,
            pressedShape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
            onTap = onFilterClick,
        )
    }
}

/**
 * The width is fixed, and the text is limited to one line with an ellipsis. With the defaults,
 * 74dp minus 5dp on each side leaves 64dp; after the arrow's 2dp padding and 10dp size, the label
 * has about 52dp.
 */
@Composable
private fun StockSelectorButton(
    text: String,
    buttonWidth: Dp = 74.dp,
    contentStartPadding: Dp = 5.dp,
    contentEndPadding: Dp = 5.dp,
    contentArrangement: Arrangement.Horizontal = Arrangement.Center,
    pressedShape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onTap: () -> Unit,
) {
    /**
     * 定宽选择按钮：文字后跟下箭头。
     */
    Row(
        modifier = Modifier
            .width(buttonWidth)
            .height(30.dp)
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = pressedShape,
                onClick = onTap,
            )
            .padding(start = contentStartPadding, end = contentEndPadding),
        horizontalArrangement = contentArrangement,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(13F).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        StockFilterArrow(Modifier.padding(start = 2.dp))
    }
}

/**
 * The scrolling tag row takes the weighted width and the clear button is a fixed 30dp square on
 * the right, so the clear button stays in place while the tags scroll.
 */
@Composable
private fun StockSelectedTagBar(
    list: List<StockSelectedTagItem>,
    onTapTag: (Int) -> Unit,
    onClear: () -> Unit,
) {
    /**
     * 已选条件标签栏：标签横向滚动展示，右侧为清空按钮。
     */
    if (list.isEmpty()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .height(30.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The callback receives the tag's position in the list as currently passed, not an id.
            // The caller must map it back to its own data, and positions shift once a tag is
            // removed and the list recomposes.
            list.forEachIndexed { index, item ->
                StockSelectedTag(item = item) {
                    onTapTag(index)
                }
            }
            // The trailing 30dp spacer adds room after the last tag, so when scrolled to the end
            // the last tag does not sit flush against the clear button.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // The clear button's normal color equals the bar background, so it is invisible until
        // pressed; it uses clickablePressed's default 3dp shape.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clickablePressed(
                    normalColor = colorResource(R.color.color_F0F0F0),
                    onClick = onClear,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(colorResource(R.color.color_333333)),
            )
        }
    }
}

/**
 * The whole chip, text included, is clickable, not just the close icon. The start padding comes
 * before clip and clickablePressed, so the 10dp gap between chips neither reacts to taps nor is
 * tinted. The white normal color makes each chip stand out on the grey bar.
 */
@Composable
private fun StockSelectedTag(
    item: StockSelectedTagItem,
    onClick: () -> Unit,
) {
    /**
     * 单个已选标签：多段文本依次排列，末尾带关闭图标。
     */
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .clickablePressed(
                normalColor = colorResource(R.color.color_FFFFFF),
                shape = RoundedCornerShape(3.dp),
                onClick = onClick,
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Segments are separated by 6dp, with none after the last one; the close icon adds its own
        // 8dp. An empty texts list leaves a chip holding only the close icon.
        item.texts.forEachIndexed { index, text ->
            Text(
                text = text,
                modifier = Modifier.padding(end = if (index == item.texts.lastIndex) 0.dp else 6.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(11F).sp,
                overflow = TextOverflow.Clip,
                softWrap = false,
                maxLines = 1,
            )
        }
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.dp)
                .requiredSize(9.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(colorResource(R.color.color_000000)),
        )
    }
}

/**
 * The check runs before replacement, so a placeholder such as "----/--" keeps its slash, while
 * "a/b/c" becomes "a-b-c".
 */
private fun displayDateText(text: String): String {
    /**
     * 含“----”的占位文本原样返回，否则把斜杠换成短横线。
     */
    if (text.contains("----")) return text
    return text.replace("/", "-")
}

/**
 * The caller's modifier comes before requiredSize, so padding passed in lies outside the fixed
 * 10dp icon. Call sites that pass their own requiredSize still end up at 10dp.
 */
@Composable
private fun StockFilterArrow(modifier: Modifier = Modifier) {
    /**
     * 下拉箭头图标，固定 10dp 并着色为 333333。
     */
    Image(
        painter = painterResource(R.drawable.book_down),
        contentDescription = null,
        modifier = modifier.requiredSize(10.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(colorResource(R.color.color_333333)),
    )
}

/**
 * This is a composable extension because it remembers state. Each call site gets its own
 * interaction source and flash flag, so controls highlight independently. indication is null, so
 * this background tint is the only visual feedback, and because the background is added before
 * clickable it covers the whole modified area.
 */
@Composable
private fun Modifier.clickablePressed(
    normalColor: androidx.compose.ui.graphics.Color,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onClick: () -> Unit,
): Modifier {
    /**
     * 按下时以及点击后 100 毫秒内显示按压色，其余时间显示 normalColor。
     */
    val interactionSource = remember { MutableInteractionSource() }
    // isPressed is true only while a touch is held down. A quick tap may end before a pressed
    // frame is drawn, which is why the separate flag keeps the tint for a short time.
    val isPressed by interactionSource.collectIsPressedAsState()
    var changed by remember { mutableStateOf(false) }
    // The effect is keyed on changed. Setting it to true starts a 100 ms wait that then resets it,
    // and the reset relaunches the effect, which then does nothing. A second click within the
    // window sets true again without changing the key, so the first timer is not restarted, and
    // the tint clears 100 ms after the first click.
    LaunchedEffect(changed) {
        if (changed) {
            delay(100)
            changed = false
        }
    }
    val backgroundColor = if (isPressed || changed) {
        colorResource(R.color.color_pressed)
    } else {
        normalColor
    }
    return this
        .background(backgroundColor, shape)
        .clickable(
            interactionSource = interactionSource,
            indication = null
        ) {
            // The flag is set before the caller's callback runs, so the tint is already scheduled
            // whatever onClick then does.
            changed = true
            onClick()
        }
}
