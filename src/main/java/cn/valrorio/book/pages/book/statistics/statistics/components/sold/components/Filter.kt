/*
 * Builds the sold-statistics filter panel in Compose as stacked rows: a date range, a price range,
 * a row of quick selectors, and a scrollable bar of selected tags. Every value shown comes from
 * the caller through SoldFilterPanelParamView and plain parameters, and every tap is passed on to
 * a caller-supplied lambda. The only local state is press feedback, kept inside clickablePressed.
 * Each pressable part uses that modifier, which paints a pressed color while held and for 100 ms
 * after a tap. Font sizes pass through the display service's getFontSize, so text follows its
 * scaling.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.sold.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import cn.valrorio.book.R
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.displayService
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import cn.valrorio.common.services.getDisplayService
import androidx.compose.foundation.layout.width
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay

// Filter panel for sold statistics: date, price and quick-filter rows, plus the selected-tag bar
// when any tags are selected.
@Composable
fun SoldStatisticsFilterPanel(
    param: SoldFilterPanelParamView = SoldFilterPanelParamView(),
    isInuseDateType: Boolean = false,
    selectedList: List<SoldSelectedTagItem> = emptyList(),
    currentPriceTypeText: String = "\u8f66\u8f86\u6210\u672c",
    currentPriceTypeColor: Color? = null,
    currentPriceTypeWeight: FontWeight = FontWeight.Bold,
    showPriceTypeSuffix: Boolean = false,
    onDateTypeClick: () -> Unit = {},
    onStartInuseDateChange: () -> Unit = {},
    onEndInuseDateChange: () -> Unit = {},
    onStartDateChange: () -> Unit = {},
    onEndDateChange: () -> Unit = {},
    onSelectAllClick: () -> Unit = {},
    onPriceTypeClick: () -> Unit = {},
    onStartPricePicker: () -> Unit = {},
    onEndPricePicker: () -> Unit = {},
    onGetcarPersonPick: () -> Unit = {},
    onSalePersonPick: () -> Unit = {},
    onPayPersonPick: () -> Unit = {},
    onPayeePersonPick: () -> Unit = {},
    onFilterClick: () -> Unit = {},
    onRemoveSelectedClick: (Int) -> Unit = {},
    onClearSelectedClick: () -> Unit = {}
) {
    // The white Column stacks the rows top to bottom in a fixed order: date, price, quick filters,
    // then the optional tag bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        SoldDateFilterRow(
            view = param,
            isInuseDateType = isInuseDateType,
            onDateTypeClick = onDateTypeClick,
            onStartInuseDateChange = onStartInuseDateChange,
            onEndInuseDateChange = onEndInuseDateChange,
            onStartDateChange = onStartDateChange,
            onEndDateChange = onEndDateChange,
            onSelectAllClick = onSelectAllClick
        )
        // Arguments are positional, so their order must match SoldPriceFilterRow's parameters.
        // Several are Strings, so a swap would still compile but show the wrong text. A null
        // currentPriceTypeColor falls back to color_279F45.
        SoldPriceFilterRow(
            param.startPrice,
            param.endPrice,
            currentPriceTypeText,
            currentPriceTypeColor ?: colorResource(R.color.color_279F45),
            currentPriceTypeWeight,
            showPriceTypeSuffix,
            onPriceTypeClick,
            onStartPricePicker,
            onEndPricePicker
        )
        SoldQuickFilterRow(
            onGetcarPersonPick = onGetcarPersonPick,
            onSalePersonPick = onSalePersonPick,
            onPayPersonPick = onPayPersonPick,
            onPayeePersonPick = onPayeePersonPick,
            onFilterClick = onFilterClick
        )
        // With an empty selectedList the 30dp tag bar is not composed at all, so the panel is 30dp
        // shorter.
        if (selectedList.isNotEmpty()) {
            SoldSelectedTagBar(
                list = selectedList,
                onTapTag = onRemoveSelectedClick,
                onClear = onClearSelectedClick
            )
        }
    }
}

// Entry point of the sold statistics filter panel: supplies default values for the
// panel's parameters and passes everything on to the inner sold statistics panel.
@Composable
fun CashbookStatisticsSoldFilterPanel(
    view: SoldFilterPanelParamView = SoldFilterPanelParamView(),
    isInuseDateType: Boolean = false,
    selectedList: List<SoldSelectedTagItem> = emptyList(),
    currentPriceTypeText: String = "车辆成本",
    currentPriceTypeColor: Color? = null,
    currentPriceTypeWeight: FontWeight = FontWeight.Bold,
    showPriceTypeSuffix: Boolean = false,
    onDateTypeClick: () -> Unit = {},
    onStartInuseDateChange: () -> Unit = {},
    onEndInuseDateChange: () -> Unit = {},
    onStartDateChange: () -> Unit = {},
    onEndDateChange: () -> Unit = {},
    onSelectAllClick: () -> Unit = {},
    onPriceTypeClick: () -> Unit = {},
    onStartPricePicker: () -> Unit = {},
    onEndPricePicker: () -> Unit = {},
    onGetcarPersonPick: () -> Unit = {},
    onSalePersonPick: () -> Unit = {},
    onPayPersonPick: () -> Unit = {},
    onPayeePersonPick: () -> Unit = {},
    onFilterClick: () -> Unit = {},
    onRemoveSelectedClick: (Int) -> Unit = {},
    onClearSelectedClick: () -> Unit = {}
) {
    // Pure pass-through: every argument goes on unchanged, and only view is renamed to param.
    SoldStatisticsFilterPanel(
        param = view,
        isInuseDateType = isInuseDateType,
        selectedList = selectedList,
        currentPriceTypeText = currentPriceTypeText,
        currentPriceTypeColor = currentPriceTypeColor,
        currentPriceTypeWeight = currentPriceTypeWeight,
        showPriceTypeSuffix = showPriceTypeSuffix,
        onDateTypeClick = onDateTypeClick,
        onStartInuseDateChange = onStartInuseDateChange,
        onEndInuseDateChange = onEndInuseDateChange,
        onStartDateChange = onStartDateChange,
        onEndDateChange = onEndDateChange,
        onSelectAllClick = onSelectAllClick,
        onPriceTypeClick = onPriceTypeClick,
        onStartPricePicker = onStartPricePicker,
        onEndPricePicker = onEndPricePicker,
        onGetcarPersonPick = onGetcarPersonPick,
        onSalePersonPick = onSalePersonPick,
        onPayPersonPick = onPayPersonPick,
        onPayeePersonPick = onPayeePersonPick,
        onFilterClick = onFilterClick,
        onRemoveSelectedClick = onRemoveSelectedClick,
        onClearSelectedClick = onClearSelectedClick
    )
}

/**
 * Date row, 40dp high, in three parts: the date-type button on the left, two date boxes sharing
 * the middle width, and the select-all toggle on the right.
 */
@Composable
private fun SoldDateFilterRow(
    view: SoldFilterPanelParamView,
    isInuseDateType: Boolean,
    onDateTypeClick: () -> Unit,
    onStartInuseDateChange: () -> Unit,
    onEndInuseDateChange: () -> Unit,
    onStartDateChange: () -> Unit,
    onEndDateChange: () -> Unit,
    onSelectAllClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label is view.dateType as given. SoldDateTypeButton compares it to a fixed string to
        // decide whether to highlight it.
        SoldDateTypeButton(
            text = view.dateType,
            onClick = onDateTypeClick,
        )
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // isInuseDateType chooses which pair of dates and callbacks is shown. Both pairs live
            // in the view, but only one pair is visible and tappable at a time.
            if (isInuseDateType) {
                // Each box has weight(1f), so the two boxes split the space left after the
                // separator equally.
                SoldDateBox(
                    text = displayDateText(view.startInuseDate),
                    modifier = Modifier.weight(1f),
                    onClick = onStartInuseDateChange,
                )
                SoldRangeSeparator()
                SoldDateBox(
                    text = displayDateText(view.endInuseDate),
                    modifier = Modifier.weight(1f),
                    onClick = onEndInuseDateChange,
                )
            } else {
                SoldDateBox(
                    text = displayDateText(view.startDate),
                    modifier = Modifier.weight(1f),
                    onClick = onStartDateChange,
                )
                SoldRangeSeparator()
                SoldDateBox(
                    text = displayDateText(view.endDate),
                    modifier = Modifier.weight(1f),
                    onClick = onEndDateChange,
                )
            }
        }
        // The label follows view.selectAll: "反选" when true, "全选" when false. The button sits at
        // the right edge, so only its left corners are rounded when pressed. Its text is
        // end-aligned with 10dp of end padding.
        SoldSelectorButton(
            text = if (view.selectAll) "反选" else "全选",
            buttonWidth = 60.dp,
            contentEndPadding = 10.dp,
            contentArrangement = Arrangement.End,
            pressedShape = RoundedCornerShape(
                topStart = 3.dp,
                topEnd = 0.dp,
                bottomEnd = 0.dp,
                bottomStart = 3.dp,
            ),
            onTap = onSelectAllClick,
        )
    }
}


@Composable
private fun SoldDateTypeButton(
    text: String,
    onClick: () -> Unit,
) {
    // The button touches the left edge, so the pressed background rounds only the right corners.
    // The background is drawn before the padding, so the whole button, padding included, reacts to
    // touch.
    Row(
        modifier = Modifier
            .height(30.dp)
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(
                    topEnd = 3.dp,
                    bottomEnd = 3.dp,
                ),
                onClick = onClick,
            )
            .padding(start = 10.dp, end = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Highlighting depends on an exact string match. Only the text "销售日期" is shown red and
        // bold; any other text is black with normal weight. A change to that label elsewhere would
        // turn the highlight off without any error.
        val selected = text == "销售日期"
        Text(
            text = text,
            color = colorResource(if (selected) R.color.color_C40000 else R.color.color_000000),
            fontSize = displayService.getFontSize(12f).sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        SoldFilterArrow(modifier = Modifier.padding(start = 5.dp))
    }
}

@Composable
private fun SoldDateBox(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // Modifier order matters here. clip comes before clickablePressed, so the pressed background
    // stays inside the rounded corners. The 0.5dp border uses the same 3dp shape, and padding
    // comes last so the tap area covers the whole box.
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
                onClick = onClick
            )
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ){
        // Step-based auto-size shrinks the text in 0.5sp steps, from the scaled 12sp down to the
        // scaled 9sp, until it fits on one line. softWrap is false and overflow is Clip, so text
        // still too long at 9sp is cut off, not wrapped or ellipsized.
        Text(
            modifier = Modifier.weight(1f),
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12f).sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            autoSize = TextAutoSize.StepBased(
                minFontSize = getDisplayService().getFontSize(9f).sp,
                maxFontSize = getDisplayService().getFontSize(12f).sp,
                stepSize = 0.5.sp
            )
        )

        // The arrow sits after the weighted text, so it stays at the right edge of the box
        // whatever the text length.
        SoldFilterArrow(
            modifier = Modifier
                .padding(start = 5.dp)
                .requiredSize(10.dp)
        )
    }
}

/**
 * Price row, 40dp high: the price-type button on the left, then two amount boxes split by a dash,
 * padded 10dp on both sides.
 */
@Composable
private fun SoldPriceFilterRow(
    startPrice: String,
    endPrice: String,
    currentPriceTypeText: String,
    currentPriceTypeColor: Color,
    currentPriceTypeWeight: FontWeight,
    showPriceTypeSuffix: Boolean,
    onPriceTypeClick: () -> Unit,
    onStartPricePicker: () -> Unit,
    onEndPricePicker: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Positional call; the order must match SoldPriceTypeButton's parameters (text, color,
        // weight, suffix flag, click).
        SoldPriceTypeButton(
            currentPriceTypeText,
            currentPriceTypeColor,
            currentPriceTypeWeight,
            showPriceTypeSuffix,
            onPriceTypeClick
        )

        // weight(1f) lets this inner row take all the width the price-type button leaves. The
        // boxes inside then split it evenly.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each box gets the raw price string. Formatting and the empty placeholder are handled
            // inside SoldPriceBox.
            SoldPriceBox(
                text = startPrice,
                modifier = Modifier.weight(1f),
                onClick = onStartPricePicker
            )

            SoldRangeSeparator()

            SoldPriceBox(
                text = endPrice,
                modifier = Modifier.weight(1f),
                onClick = onEndPricePicker
            )
        }
    }
}

@Composable
private fun SoldPriceTypeButton(
    text: String,
    textColor: Color,
    textWeight: FontWeight,
    showSuffix: Boolean,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .height(30.dp)
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
                onClick = onClick
            )
            .padding(start = 10.dp, end = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Color and weight come from the caller, unlike the date-type button, which works out its
        // own highlight.
        Text(
            text = text,
            color = textColor,
            fontSize = getDisplayService().getFontSize(13f).sp,
            fontWeight = textWeight,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        // Optional "profit" suffix after the price type label
        if (showSuffix) {
            // The suffix is always black and carries no click handler of its own. Taps on it still
            // reach the Row's clickablePressed.
            Text(
                text = "的利润",
                modifier = Modifier.padding(start = 1.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }

        SoldFilterArrow(modifier = Modifier.padding(start = 5.dp))
    }
}

@Composable
private fun SoldPriceBox(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // isBlank treats whitespace-only text as empty. For example, "" or "  " shows the gray
    // placeholder "输入金额", while "5000" shows "5000" in black.
    val isEmpty = text.isBlank()

    Row(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(3.dp))
            .border(0.5.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(3.dp))
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(3.dp),
                onClick = onClick
            )
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The value text takes weight(1f), so the "元" unit stays pinned at the right end and long
        // values are ellipsized before it.
        Text(
            text = if (isEmpty) "输入金额" else text,
            modifier = Modifier.weight(1f),
            color = colorResource(
                if (isEmpty) R.color.color_8B8B8B else R.color.color_000000
            ),
            fontSize = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )

        Text(
            text = "元",
            color = colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(13f).sp
        )
    }
}

@Composable
private fun SoldRangeSeparator() {
    // The same dash separator sits between the date boxes and between the price boxes, with 5dp
    // padding on each side.
    Text(
        text = "-",
        modifier = Modifier.padding(horizontal = 5.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(13f).sp
    )
}

// Quick filter row of the sold statistics page and the selector button it is built from.

@Composable
private fun SoldQuickFilterRow(
    onGetcarPersonPick: () -> Unit,
    onSalePersonPick: () -> Unit,
    onPayPersonPick: () -> Unit,
    onPayeePersonPick: () -> Unit,
    onFilterClick: () -> Unit,
) {
    // SpaceBetween spreads five fixed-width buttons across the row. The outer two align their text
    // with the row edges through their own padding and arrangement.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is the leftmost button, so its pressed shape rounds only the right corners and its
        // text starts 10dp in.
        SoldSelectorButton(
            text = "收车人",
            contentStartPadding = 10.dp,
            contentArrangement = Arrangement.Start,
            pressedShape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
            onTap = onGetcarPersonPick,
        )
        // The middle three use every default: 66dp wide, 5dp padding, centered content, all
        // corners rounded.
        SoldSelectorButton(text = "销售人", onTap = onSalePersonPick)
        SoldSelectorButton(text = "付款人", onTap = onPayPersonPick)
        SoldSelectorButton(text = "收款人", onTap = onPayeePersonPick)
        // This is the rightmost button, mirroring the first: end-aligned text with 10dp end
        // padding and rounded left corners only.
        SoldSelectorButton(
            text = "筛选",
            contentEndPadding = 10.dp,
            contentArrangement = Arrangement.End,
            pressedShape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
            onTap = onFilterClick,
        )
    }
}

/**
 * Fixed-width selector with a label and a down arrow. The defaults suit a button in the middle of
 * a row; edge buttons override the padding, arrangement and pressed shape.
 */
@Composable
private fun SoldSelectorButton(
    text: String,
    buttonWidth: Dp = 66.dp,
    contentStartPadding: Dp = 5.dp,
    contentEndPadding: Dp = 5.dp,
    contentArrangement: Arrangement.Horizontal = Arrangement.Center,
    pressedShape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onTap: () -> Unit,
) {
    // The width is fixed, so a long label does not widen the button; it is ellipsized on one line
    // before the arrow.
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
            fontSize = getDisplayService().getFontSize(13f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        SoldFilterArrow(modifier = Modifier.padding(start = 2.dp))
    }
}

// Horizontally scrollable row of the selected tags, followed by a clear button.
@Composable
private fun SoldSelectedTagBar(
    list: List<SoldSelectedTagItem>,
    onTapTag: (Int) -> Unit,
    onClear: () -> Unit,
) {
    // The gray bar holds a scrollable tag strip that takes the remaining width, plus a fixed 30dp
    // clear button that never scrolls.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The scroll state is remembered here, so it is kept across recompositions while the bar
        // stays shown. Removing the bar when the list empties drops it.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(30.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The callback gets the tag's position in the current list, not an id. After a removal
            // the caller's list must match what is shown, or a later index points at the wrong
            // tag.
            list.forEachIndexed { index, item ->
                SoldSelectedTag(item, { onTapTag(index) })
            }
            // Leaves 30dp of empty space after the last tag inside the scrollable content.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // The normal color equals the bar's own background, so the clear button shows no visible
        // edge until it is pressed.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clickablePressed(colorResource(R.color.color_F0F0F0), onClick = onClear),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(id = R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
            )
        }
    }
}

@Composable
private fun SoldSelectedTag(
    item: SoldSelectedTagItem,
    onClick: () -> Unit
) {
    // The first padding sits outside the clip and the clickable, so it forms the 10dp gap between
    // tags and does not react to taps. The inner 10dp horizontal padding is part of the white,
    // tappable tag.
    Row(
        modifier = Modifier
            .padding(start = 10.dp)
            .height(22.dp)
            .clip(RoundedCornerShape(3.dp))
            .clickablePressed(
                normalColor = colorResource(R.color.color_FFFFFF),
                shape = RoundedCornerShape(3.dp),
                onClick = onClick
            )
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Texts are laid out with 6dp after each one except the last. Three texts give gaps after
        // index 0 and 1 only. An empty texts list leaves just the close icon.
        item.texts.forEachIndexed { index, text ->
            Text(
                text,
                modifier = Modifier.padding(
                    end = if (index == item.texts.lastIndex) 0.dp else 6.dp
                ),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        // The close icon is decoration only. The whole tag carries the click, so tapping anywhere
        // on it reports the index.
        Image(
            painter = painterResource(id = R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.dp)
                .size(9.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(color = colorResource(R.color.color_000000))
        )
    }
}

/**
 * Text containing "----" is returned unchanged. Any other text has every "/" replaced by "-", so
 * "x/y/z" becomes "x-y-z".
 */
private fun displayDateText(text: String): String {
    return if (text.contains("----")) text else text.replace("/", "-")
}

/**
 * Shared down arrow, forced to 10dp by requiredSize and tinted color_333333. Callers pass only
 * spacing through the modifier.
 */
@Composable
private fun SoldFilterArrow(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(id = R.drawable.book_down),
        contentDescription = null,
        modifier = modifier
            .requiredSize(10.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
    )
}

// Shows the pressed color while pressed and for a short moment after a tap.
@Composable
private fun Modifier.clickablePressed(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onClick: () -> Unit
): Modifier {
    // The interaction source is remembered per call site. The pressed flag collected from it
    // tracks the finger while it is down.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // A very short tap can end before the pressed state shows up, so this flag keeps the feedback
    // on for a moment after the click.
    var tapFeedbackVisible by remember { mutableStateOf(false) }
    // The effect is keyed on the flag. Setting it true starts a 100 ms wait that clears it. A
    // second tap while it is still true does not change the key, so the timer is not restarted or
    // extended.
    LaunchedEffect(tapFeedbackVisible) {
        if (tapFeedbackVisible) {
            delay(100)
            tapFeedbackVisible = false
        }
    }
    // The pressed color shows if either the finger is down or the post-tap flag is set; otherwise
    // normalColor is used.
    val backgroundColor = if (isPressed || tapFeedbackVisible) colorResource(R.color.color_pressed) else normalColor
    // Background comes before clickable, and indication is null, so there is no ripple: this
    // shaped background is the only press feedback. The flag is set before the caller's onClick
    // runs.
    return this
        .background(
            color = backgroundColor,
            shape = shape
        )
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = {
                tapFeedbackVisible = true
                onClick()
            }
        )
}
