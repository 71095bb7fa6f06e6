/*
 * Builds a stateless filter panel for daily statistics: a date row, an amount-range row, a row of
 * four selector buttons and, when tags exist, a scrollable bar of selected tags. Every filter
 * value comes in through DailyFilterPanelParamView and the selected list. Every tap goes to a
 * lambda from the caller, so the caller updates the values and recomposes the panel. Each tappable
 * piece uses the clickablePressed modifier, which paints a pressed color while the finger is down
 * and for 100 ms after a tap. Every text size goes through displayService.getFontSize before it
 * becomes sp.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.daily.components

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
import cn.valrorio.common.services.displayService

import kotlinx.coroutines.delay

/**
 * Stacks the rows on a white background with no gaps: 40 dp date row, 40 dp price row and 34 dp
 * selector row, so 114 dp in all. The 30 dp tag bar raises that to 144 dp when it is shown. Each
 * callback is passed through unchanged, so the panel holds no filter state of its own.
 */
@Composable
fun DailyStatisticsFilterPanel(
    view: DailyFilterPanelParamView = DailyFilterPanelParamView(),
    selectedList: List<DailySelectedTagItem> = emptyList(),
    onDateTypeClick: () -> Unit = {},
    onStartDateChange: () -> Unit = {},
    onEndDateChange: () -> Unit = {},
    onSelectAllClick: () -> Unit = {},
    onStartPricePicker: () -> Unit = {},
    onEndPricePicker: () -> Unit = {},
    onSaleTypePick: () -> Unit = {},
    onPersonPick: () -> Unit = {},
    onPayTypePick: () -> Unit = {},
    onItemPick: () -> Unit = {},
    onRemoveSelectedClick: (Int) -> Unit = {},
    onClearSelectedClick: () -> Unit = {}
) {
    // 整体从上到下排列，不需要额外间距
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        DailyDateFilterRow(
            dateTypeText = view.dateTypeText,
            startDate = view.startDate,
            endDate = view.endDate,
            selectAll = view.selectAll,
            onDateTypeClick = onDateTypeClick,
            onStartDateChange = onStartDateChange,
            onEndDateChange = onEndDateChange,
            onSelectAllClick = onSelectAllClick
        )

        DailyPriceFilterRow(
            startPrice = view.startPrice,
            endPrice = view.endPrice,
            onStartPricePicker = onStartPricePicker,
            onEndPricePicker = onEndPricePicker
        )

        DailyQuickFilterRow(
            saleTypeText = view.saleTypeText,
            onSaleTypePick = onSaleTypePick,
            onPersonPick = onPersonPick,
            onPayTypePick = onPayTypePick,
            onItemPick = onItemPick
        )

        // With an empty list no tag bar is placed at all, so the panel stays at its three-row
        // height.
        if (selectedList.isNotEmpty()) {
            DailySelectedTagBar(
                list = selectedList,
                onTapTag = onRemoveSelectedClick,
                onClear = onClearSelectedClick
            )
        }
    }
}

/**
 * Takes the same parameters with the same defaults and hands each one to
 * DailyStatisticsFilterPanel unchanged, so a change to either signature has to be mirrored in the
 * other.
 */
@Composable
fun CashbookStatisticsDailyFilterPanel(
    view: DailyFilterPanelParamView = DailyFilterPanelParamView(),
    selectedList: List<DailySelectedTagItem> = emptyList(),
    onDateTypeClick: () -> Unit = {},
    onStartDateChange: () -> Unit = {},
    onEndDateChange: () -> Unit = {},
    onSelectAllClick: () -> Unit = {},
    onStartPricePicker: () -> Unit = {},
    onEndPricePicker: () -> Unit = {},
    onSaleTypePick: () -> Unit = {},
    onPersonPick: () -> Unit = {},
    onPayTypePick: () -> Unit = {},
    onItemPick: () -> Unit = {},
    onRemoveSelectedClick: (Int) -> Unit = {},
    onClearSelectedClick: () -> Unit = {}
) {
    DailyStatisticsFilterPanel(
        view = view,
        selectedList = selectedList,
        onDateTypeClick = onDateTypeClick,
        onStartDateChange = onStartDateChange,
        onEndDateChange = onEndDateChange,
        onSelectAllClick = onSelectAllClick,
        onStartPricePicker = onStartPricePicker,
        onEndPricePicker = onEndPricePicker,
        onSaleTypePick = onSaleTypePick,
        onPersonPick = onPersonPick,
        onPayTypePick = onPayTypePick,
        onItemPick = onItemPick,
        onRemoveSelectedClick = onRemoveSelectedClick,
        onClearSelectedClick = onClearSelectedClick
    )
}

/**
 * Lays out a date-type button at the left, two date boxes in the middle that share all the
 * leftover width, and a 60 dp select-all button at the right.
 */
@Composable
private fun DailyDateFilterRow(
    dateTypeText: String,
    startDate: String,
    endDate: String,
    selectAll: Boolean,
    onDateTypeClick: () -> Unit,
    onStartDateChange: () -> Unit,
    onEndDateChange: () -> Unit,
    onSelectAllClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The pressed shape rounds only the right corners, because this button starts flush with
        // the panel's left edge.
        Row(
            modifier = Modifier
                .height(30.dp)
                .clickablePressed(
                    normalColor = Color.Transparent,
                    shape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
                    onClick = onDateTypeClick
                )
                .padding(start = 10.dp, end = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = dateTypeText,
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            DailyFilterArrow(modifier = Modifier.padding(start = 5.dp))
        }

        // weight(1f) gives this inner row whatever width the date-type button and the 60 dp button
        // leave. Each date box also has weight 1, so the two boxes split that width evenly after
        // the separator's share.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DailyDateBox(
                text = displayDateText(startDate),
                modifier = Modifier.weight(1f),
                onClick = onStartDateChange
            )
            DailyRangeSeparator()
            DailyDateBox(
                text = displayDateText(endDate),
                modifier = Modifier.weight(1f),
                onClick = onEndDateChange
            )
        }

        // The label only reflects selectAll: true shows 反选 and false shows 全选. What a tap does is
        // decided entirely by onSelectAllClick.
        DailySelectorButton(
            text = if (selectAll) "反选" else "全选",
            buttonWidth = 60.dp,
            contentEndPadding = 10.dp,
            pressedShape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
            onTap = onSelectAllClick
        )
    }
}

/**
 * Puts a fixed gray label first, then two equal-width amount boxes joined by a dash, filling the
 * rest of the row inside 10 dp side padding.
 */
@Composable
private fun DailyPriceFilterRow(
    startPrice: String,
    endPrice: String,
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
        Text(
            text = "收支金额",
            modifier = Modifier.padding(start = 10.dp),
            color = colorResource(R.color.color_C4C4C4),
            fontSize = displayService.getFontSize(13f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            DailyPriceBox(
                text = startPrice,
                modifier = Modifier.weight(1f),
                onClick = onStartPricePicker
            )
            DailyRangeSeparator()
            DailyPriceBox(
                text = endPrice,
                modifier = Modifier.weight(1f),
                onClick = onEndPricePicker
            )
        }
    }
}

/**
 * SpaceBetween places four fixed-width buttons (74 + 82 + 74 + 74 = 304 dp) and spreads the
 * leftover width into the three gaps. For example, a 360 dp row leaves 56 dp, which gives gaps of
 * about 18.7 dp each.
 */
@Composable
private fun DailyQuickFilterRow(
    saleTypeText: String,
    onSaleTypePick: () -> Unit,
    onPersonPick: () -> Unit,
    onPayTypePick: () -> Unit,
    onItemPick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The first button is pushed against the left edge with 10 dp start padding and right-only
        // rounding. The last button mirrors this on the right edge.
        DailySelectorButton(
            text = saleTypeText,
            buttonWidth = 74.dp,
            contentStartPadding = 10.dp,
            contentArrangement = Arrangement.Start,
            pressedShape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
            onTap = onSaleTypePick
        )
        DailySelectorButton(
            text = "收/付款人",
            buttonWidth = 82.dp,
            onTap = onPersonPick
        )
        DailySelectorButton(
            text = "收支账户",
            buttonWidth = 74.dp,
            onTap = onPayTypePick
        )
        DailySelectorButton(
            text = "筛选",
            buttonWidth = 74.dp,
            contentEndPadding = 10.dp,
            contentArrangement = Arrangement.End,
            pressedShape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
            onTap = onItemPick
        )
    }
}

/**
 * Applies clip and border before clickablePressed, so the pressed background stays inside the 3 dp
 * rounded outline. The weighted text pushes the arrow to the box's end.
 */
@Composable
private fun DailyDateBox(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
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
    ) {
        // The step-based auto size shrinks the font from the scaled 12 sp toward the scaled 9 sp
        // in 0.5 sp steps until the text fits on one line. Any text that still does not fit at the
        // minimum size is clipped rather than ellipsized.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(12f).sp,
            autoSize = TextAutoSize.StepBased(
                minFontSize = displayService.getFontSize(9f).sp,
                maxFontSize = displayService.getFontSize(12f).sp,
                stepSize = 0.5.sp
            ),
            textAlign = TextAlign.Center,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Clip
        )
        DailyFilterArrow(modifier = Modifier.padding(start = 5.dp).requiredSize(10.dp))
    }
}

@Composable
private fun DailyPriceBox(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // isNotBlank means an empty or whitespace-only amount shows the gray 输入金额 placeholder instead
    // of the raw value.
    val hasText = text.isNotBlank()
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
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (hasText) text else "输入金额",
            modifier = Modifier.weight(1f),
            color = colorResource(if (hasText) R.color.color_000000 else R.color.color_8B8B8B),
            fontSize = displayService.getFontSize(13f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The unit label sits outside the weighted text, so a long amount is ellipsized but the
        // unit always stays visible.
        Text(
            text = "元",
            color = colorResource(R.color.color_606060),
            fontSize = displayService.getFontSize(13f).sp
        )
    }
}

/**
 * Draws the gray dash that separates the two ends of the date range and of the amount range.
 */
@Composable
private fun DailyRangeSeparator() {
    Text(
        text = "-",
        modifier = Modifier.padding(horizontal = 5.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = displayService.getFontSize(13f).sp
    )
}

/**
 * Draws a fixed-width button with a single-line label that is ellipsized when too long, followed
 * by a down arrow 2 dp after it. By default the content is centered with 5 dp padding on each
 * side. Callers change the padding, arrangement and pressed shape only for buttons that sit at an
 * edge of the panel.
 */
@Composable
private fun DailySelectorButton(
    text: String,
    buttonWidth: Dp = 74.dp,
    contentStartPadding: Dp = 5.dp,
    contentEndPadding: Dp = 5.dp,
    contentArrangement: Arrangement.Horizontal = Arrangement.Center,
    pressedShape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onTap: () -> Unit
) {
    Row(
        modifier = Modifier
            .width(buttonWidth)
            .height(30.dp)
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = pressedShape,
                onClick = onTap
            )
            .padding(start = contentStartPadding, end = contentEndPadding),
        horizontalArrangement = contentArrangement,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = displayService.getFontSize(13f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        DailyFilterArrow(modifier = Modifier.padding(start = 2.dp))
    }
}

/**
 * Shows the selected tags in a weighted, horizontally scrolling area, with a fixed 30 dp clear
 * button to its right. The early return repeats the caller's empty check, so this bar never draws
 * an empty row.
 */
@Composable
private fun DailySelectedTagBar(
    list: List<DailySelectedTagItem>,
    onTapTag: (Int) -> Unit,
    onClear: () -> Unit
) {
    if (list.isEmpty()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            modifier = Modifier
                .weight(1f)
                .height(30.dp)
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            list.forEachIndexed { index, item ->
                val onTap = remember(onTapTag, index) { { onTapTag(index) } }
                DailySelectedTag(
                    item = item,
                    onClick = onTap
                )
            }
            // Adds 30 dp of empty space after the last tag, so scrolling to the end leaves a gap
            // between that tag and the clear button.
            Spacer(modifier = Modifier.width(30.dp))
        }

        // The clear button's normal background matches the bar's color, so it only stands out
        // while it is pressed or briefly after a tap.
        Box(
            modifier = Modifier
                .size(30.dp)
                .clickablePressed(
                    normalColor = colorResource(R.color.color_F0F0F0),
                    onClick = onClear
                ),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.delete_old),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
        }
    }
}

/**
 * Draws one selected tag as a white rounded chip, with its text parts in a row and a small close
 * icon at the end. Tapping anywhere on the chip calls onClick, not just the icon.
 */
@Composable
private fun DailySelectedTag(
    item: DailySelectedTagItem,
    onClick: () -> Unit
) {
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
        // Only the last text part gets no end padding. For example, the texts a, b, c get 6, 6 and
        // 0 dp. An empty texts list leaves only the close icon inside the chip.
        item.texts.forEachIndexed { index, value ->
            Text(
                text = value,
                modifier = Modifier.padding(end = if (index == item.texts.lastIndex) 0.dp else 6.dp),
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(11f).sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.dp)
                .size(9.dp)
        )
    }
}

/**
 * A text containing four dashes is returned as it is. Any other text has every slash turned into a
 * dash, so yyyy/MM/dd is shown as yyyy-MM-dd.
 */
private fun displayDateText(text: String): String {
    return if (text.contains("----")) {
        text
    } else {
        text.replace("/", "-")
    }
}

/**
 * Forces the arrow to a 10 dp square and tints it color_333333, whatever colors the drawable
 * itself uses.
 */
@Composable
private fun DailyFilterArrow(
    modifier: Modifier = Modifier
) {
    Image(
        painter = painterResource(R.drawable.book_down),
        contentDescription = null,
        modifier = modifier.requiredSize(10.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
    )
}

// 通用按压态点击：统一处理按下颜色与点击
@Composable
private fun Modifier.clickablePressed(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onClick: () -> Unit
): Modifier {
    // The same interaction source is passed to clickable below, so pressed follows the finger for
    // exactly this element.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed = interactionSource.collectIsPressedAsState()
    // A quick tap can be released before a pressed frame is ever drawn. This flag keeps the
    // pressed color visible for a short time after each click.
    var tapHighlight by remember { mutableStateOf(false) }
    // The effect is keyed on the flag. Setting it to true starts a 100 ms wait that then resets
    // it, and the reset to false starts an effect that does nothing. A second tap within those 100
    // ms does not change the key, so the highlight still ends 100 ms after the first tap.
    LaunchedEffect(tapHighlight) {
        if (tapHighlight) {
            delay(100)
            tapHighlight = false
        }
    }
    // The pressed color wins while the finger is down or the post-tap flag is set; otherwise the
    // caller's normal color shows, which may be transparent.
    val backgroundColor = if (pressed.value || tapHighlight) {
        colorResource(R.color.color_pressed)
    } else {
        normalColor
    }
    // The handler is rebuilt only when the onClick instance changes. It sets the flag before
    // calling onClick, so the highlight starts even if onClick triggers heavy work.
    val clickHandler = remember(onClick) {
        {
            tapHighlight = true
            onClick()
        }
    }
    // The background is drawn with the given shape before clickable, and the indication is null.
    // This background is therefore the only tap feedback, and it covers whatever padding the
    // caller adds after this modifier.
    return this
        .background(backgroundColor, shape)
        .clickable(
            interactionSource = interactionSource,
            indication = null,
            onClick = clickHandler
        )
}
