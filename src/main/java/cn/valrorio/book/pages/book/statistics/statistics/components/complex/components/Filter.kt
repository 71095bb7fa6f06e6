/*
 * Builds a three-band statistics filter panel whose visible state all comes from the caller, and
 * whose taps are all reported back through callbacks. Data enters as a ComplexFilterPanelParamView
 * and a list of ComplexSelectedTagItem, and each band reads only its own part. The date row comes
 * first, then the row of person pickers and the filter button, then an optional scrollable band of
 * selected tags. All tappable pieces share the private clickablePressed modifier. It keeps its own
 * short-lived press state per call site and draws a background highlight instead of a ripple. The
 * panel never changes its inputs; after a callback, the caller must pass new values for the view
 * to change.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.complex.components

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

import kotlinx.coroutines.delay

/**
 * 复杂统计筛选栏，分三层：
 * 日期模式/日期范围区、销售人/收款人等简单筛选区、已选条件标签栏。
 *
 * 系统 ComplexStatisticsFilterPanel 组件公开参数说明：
 * @param param 名称：参数 类型：ComplexFilterPanelParamView。含义：收支统计筛选面板展示参数。
 */
@Composable
fun ComplexStatisticsFilterPanel(
    param: ComplexFilterPanelParamView = ComplexFilterPanelParamView(),
    selectedList: List<ComplexSelectedTagItem> = emptyList(),
    onDateRangeClick: () -> Unit = {},
    onStartDateChange: () -> Unit = {},
    onEndDateChange: () -> Unit = {},
    onSelectAllClick: () -> Unit = {},
    onGetcarPersonPick: () -> Unit = {},
    onSalePersonPick: () -> Unit = {},
    onPayPersonPick: () -> Unit = {},
    onPayeePersonPick: () -> Unit = {},
    onFilterClick: () -> Unit = {},
    onRemoveSelectedClick: (Int) -> Unit = {},
    onClearSelectedClick: () -> Unit = {},
) {
    // The rows stack in a fixed order on a white background. Without the tag bar the panel is 40 +
    // 34 = 74dp tall; with it, adding 30dp gives 104dp.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF)),
    ) {
        // Only the four date-related fields of param are read here. The selectAll flag decides the
        // label only, not which callback fires.
        ComplexDateFilterRow(
            rangeText = param.rangeText,
            startDate = param.startDate,
            endDate = param.endDate,
            selectAll = param.selectAll,
            onDateRangeClick = onDateRangeClick,
            onStartDateChange = onStartDateChange,
            onEndDateChange = onEndDateChange,
            onSelectAllClick = onSelectAllClick,
        )
        // This row takes no data, only callbacks, so its labels are fixed.
        ComplexQuickFilterRow(
            onGetcarPersonPick = onGetcarPersonPick,
            onSalePersonPick = onSalePersonPick,
            onPayPersonPick = onPayPersonPick,
            onPayeePersonPick = onPayeePersonPick,
            onFilterClick = onFilterClick,
        )
        // An empty list removes the whole tag bar, including its clear button, so
        // onClearSelectedClick cannot be reached when there is nothing to clear.
        if (selectedList.isNotEmpty()) {
            ComplexSelectedTagBar(
                list = selectedList,
                onTapTag = onRemoveSelectedClick,
                onClear = onClearSelectedClick,
            )
        }
    }
}

/**
 * 系统 CashbookStatisticsComplexFilterPanel 组件公开参数说明：
 * @param param 名称：参数 类型：ComplexFilterPanelParamView。含义：收支统计筛选面板展示参数。
 */
@Composable
fun CashbookStatisticsComplexFilterPanel(
    param: ComplexFilterPanelParamView = ComplexFilterPanelParamView(),
    selectedList: List<ComplexSelectedTagItem> = emptyList(),
    onDateRangeClick: () -> Unit = {},
    onStartDateChange: () -> Unit = {},
    onEndDateChange: () -> Unit = {},
    onSelectAllClick: () -> Unit = {},
    onGetcarPersonPick: () -> Unit = {},
    onSalePersonPick: () -> Unit = {},
    onPayPersonPick: () -> Unit = {},
    onPayeePersonPick: () -> Unit = {},
    onFilterClick: () -> Unit = {},
    onRemoveSelectedClick: (Int) -> Unit = {},
    onClearSelectedClick: () -> Unit = {},
) {
    // Forwards every argument unchanged, so both public entry points render and behave the same.
    ComplexStatisticsFilterPanel(
        param = param,
        selectedList = selectedList,
        onDateRangeClick = onDateRangeClick,
        onStartDateChange = onStartDateChange,
        onEndDateChange = onEndDateChange,
        onSelectAllClick = onSelectAllClick,
        onGetcarPersonPick = onGetcarPersonPick,
        onSalePersonPick = onSalePersonPick,
        onPayPersonPick = onPayPersonPick,
        onPayeePersonPick = onPayeePersonPick,
        onFilterClick = onFilterClick,
        onRemoveSelectedClick = onRemoveSelectedClick,
        onClearSelectedClick = onClearSelectedClick,
    )
}

/**
 * 渲染Complex Date过滤器Row。
 */
@Composable
private fun ComplexDateFilterRow(
    rangeText: String,
    startDate: String,
    endDate: String,
    selectAll: Boolean,
    onDateRangeClick: () -> Unit,
    onStartDateChange: () -> Unit,
    onEndDateChange: () -> Unit,
    onSelectAllClick: () -> Unit,
) {
    // The range selector and the 60dp button are unweighted, so Row measures them first. The
    // weighted middle section gets whatever width is left.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pressed shape has square left corners and 3dp right corners, so the highlight sits
        // flush against the panel's left edge. Padding comes after clickablePressed, so the padded
        // area is inside the tap target and the highlight.
        Row(
            modifier = Modifier
                .height(30.dp)
                .clickablePressed(
                    normalColor = Color.Transparent,
                    shape = RoundedCornerShape(topStart = 0.dp, topEnd = 3.dp, bottomEnd = 3.dp, bottomStart = 0.dp),
                    onClick = onDateRangeClick,
                )
                .padding(start = 10.dp, end = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text is kept to one line and ellipsized. Because this Row has no weight, a long
            // rangeText takes width first and narrows the date boxes.
            Text(
                text = rangeText,
                color = colorResource(R.color.color_C40000),
                fontSize = getDisplayService().getFontSize(12f).sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
            ComplexFilterArrow(modifier = Modifier.padding(start = 4.dp))
        }
        // The two date boxes carry equal weight and split the space left after the 10dp start
        // padding and the separator. For example, 190dp remaining minus a 20dp separator gives
        // each box 85dp.
        Row(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ComplexDateBox(
                text = startDate,
                modifier = Modifier.weight(1f),
                onClick = onStartDateChange,
            )
            ComplexRangeSeparator()
            ComplexDateBox(
                text = endDate,
                modifier = Modifier.weight(1f),
                onClick = onEndDateChange,
            )
        }
        // The label flips between the two strings based on selectAll, but the same
        // onSelectAllClick fires in both cases. The label only updates when the caller passes a
        // new param. Its pressed shape mirrors the range selector, square on the right edge.
        ComplexSelectorButton(
            text = if (selectAll) "反选" else "全选",
            buttonWidth = 60.dp,
            contentEndPadding = 10.dp,
            contentArrangement = Arrangement.End,
            pressedShape = RoundedCornerShape(topStart = 3.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 3.dp),
            onTap = onSelectAllClick,
        )
    }
}

/**
 * 渲染Complex DateBox。
 */
@Composable
private fun ComplexDateBox(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Clipping comes before the border and clickablePressed, so both the highlight and the tap
    // area follow the 3dp rounded shape. The caller's modifier is applied first, which lets the
    // weight in the parent Row take effect.
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(3.dp))
            .border(0.5.dp, colorResource(R.color.color_F0F0F0), RoundedCornerShape(3.dp))
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(3.dp),
                onClick = onClick,
            )
            .padding(horizontal = 5.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Long dates are cut with an ellipsis on a single line rather than wrapping. This keeps
        // the 30dp height.
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12f).sp,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
        ComplexFilterArrow(modifier = Modifier.padding(start = 5.dp))
    }
}

/**
 * 绘制Complex Range Separator。
 */
@Composable
private fun ComplexRangeSeparator() {
    // The separator is not clickable, and its 5dp side padding counts against the width shared by
    // the two date boxes.
    Text(
        text = "-",
        modifier = Modifier.padding(horizontal = 5.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(13f).sp,
    )
}

/**
 * 渲染Complex快速过滤器Row。
 */
@Composable
private fun ComplexQuickFilterRow(
    onGetcarPersonPick: () -> Unit,
    onSalePersonPick: () -> Unit,
    onPayPersonPick: () -> Unit,
    onPayeePersonPick: () -> Unit,
    onFilterClick: () -> Unit,
) {
    // Each of the five buttons uses a fixed width, 66dp by default, for 330dp in total.
    // SpaceBetween spreads the leftover width into the four gaps. On a 360dp row, each gap is
    // 7.5dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The first button left-aligns its content and uses square left corners, so its highlight
        // meets the panel edge. The last button mirrors this on the right.
        ComplexSelectorButton(
            text = "收车人",
            contentStartPadding = 10.dp,
            contentArrangement = Arrangement.Start,
            pressedShape = RoundedCornerShape(topStart = 0.dp, topEnd = 3.dp, bottomEnd = 3.dp, bottomStart = 0.dp),
            onTap = onGetcarPersonPick,
        )
        // The middle three buttons use all defaults: centred content, 5dp padding on each side and
        // fully rounded 3dp corners.
        ComplexSelectorButton(text = "销售人", onTap = onSalePersonPick)
        ComplexSelectorButton(text = "付款人", onTap = onPayPersonPick)
        ComplexSelectorButton(text = "收款人", onTap = onPayeePersonPick)
        ComplexSelectorButton(
            text = "筛选",
            contentEndPadding = 10.dp,
            contentArrangement = Arrangement.End,
            pressedShape = RoundedCornerShape(topStart = 3.dp, topEnd = 0.dp, bottomEnd = 0.dp, bottomStart = 3.dp),
            onTap = onFilterClick,
        )
    }
}

/**
 * 渲染Complex Selector Button。
 */
@Composable
private fun ComplexSelectorButton(
    text: String,
    buttonWidth: Dp = 66.dp,
    contentStartPadding: Dp = 5.dp,
    contentEndPadding: Dp = 5.dp,
    contentArrangement: Arrangement.Horizontal = Arrangement.Center,
    pressedShape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onTap: () -> Unit,
) {
    // Width and height are set before clickablePressed, and padding after it. The whole 30dp-tall
    // box is tappable and highlighted, while only the content is inset.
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
            softWrap = false,
            maxLines = 1,
        )
        ComplexFilterArrow(modifier = Modifier.padding(start = 2.dp))
    }
}

/**
 * 绘制Complex Selected Tag Bar。
 */
@Composable
private fun ComplexSelectedTagBar(
    list: List<ComplexSelectedTagItem>,
    onTapTag: (Int) -> Unit,
    onClear: () -> Unit,
) {
    // The bar's background matches the clear button's normal color, so the button blends in until
    // pressed.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only this weighted inner Row scrolls horizontally, so the clear button stays fixed at
        // the right whatever the number of tags.
        Row(
            modifier = Modifier
                .weight(1f)
                .height(30.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onTapTag receives the tag's position in the list passed in. The caller must resolve
            // that index against the same list it supplied.
            list.forEachIndexed { index, item ->
                ComplexSelectedTag(item = item, onClick = { onTapTag(index) })
            }
            // This adds 30dp of empty room after the last tag at the end of the scroll content.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // The clear box uses the default 3dp pressed shape and removes all tags through one
        // callback. This is separate from removing tags one at a time.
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
            )
        }
    }
}

/**
 * 绘制Complex Selected Tag。
 */
@Composable
private fun ComplexSelectedTag(
    item: ComplexSelectedTagItem,
    onClick: () -> Unit,
) {
    // The 10dp start padding sits before clip and clickablePressed, so the gap between tags is
    // neither tappable nor highlighted. The tag's normal white fill contrasts with the bar's
    // background.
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
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Texts are laid out in a row with a 6dp gap after each entry except the last. For three
        // texts, the gaps are 6, 6 and 0dp. An empty texts list shows only the close icon.
        item.texts.forEachIndexed { index, text ->
            Text(
                text = text,
                modifier = Modifier.padding(end = if (index == item.texts.lastIndex) 0.dp else 6.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(11f).sp,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
        // The close icon is decoration inside the same clickable Row, so tapping anywhere on the
        // tag fires the same removal callback.
        Image(
            painter = painterResource(R.drawable.close),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 8.dp)
                .size(9.dp),
        )
    }
}

/**
 * 渲染Complex筛选Arrow。
 */
@Composable
private fun ComplexFilterArrow(modifier: Modifier = Modifier) {
    // The tint recolors the drawable to color_333333 whatever its own colors are. The arrow is
    // scaled to fit a 10dp square.
    Image(
        painter = painterResource(R.drawable.book_down),
        contentDescription = null,
        modifier = modifier.size(10.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(colorResource(R.color.color_333333)),
    )
}

/**
 * 点击修饰符：按下时或点击后约 100ms 内显示按压背景色，否则使用 normalColor。
 */
@Composable
private fun Modifier.clickablePressed(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onClick: () -> Unit,
): Modifier {
    // The interaction source is remembered per call site, so each clickable element tracks its own
    // press state.
    val source = remember { MutableInteractionSource() }
    // This is true while a pointer is held down on the element. It goes back to false on release
    // or cancel.
    val isPressed by source.collectIsPressedAsState()
    // This flag keeps the highlight visible after a click, for taps too brief for the press state
    // alone to show.
    var tapFeedbackVisible by remember { mutableStateOf(false) }
    // The effect is keyed on the flag, so it restarts only when the flag changes. A second click
    // within the window writes the same true value, which does not restart the timer. With clicks
    // at 0 and 60ms, the highlight still ends at about 100ms.
    LaunchedEffect(tapFeedbackVisible) {
        if (tapFeedbackVisible) {
            delay(100)
            tapFeedbackVisible = false
        }
    }
    // The press state and the post-click flag are combined, so the highlight shows for the whole
    // press and for about 100ms after each accepted click.
    val backgroundColor = if (isPressed || tapFeedbackVisible) colorResource(R.color.color_pressed) else normalColor
    // The wrapper is rebuilt only when onClick changes identity. It sets the feedback flag before
    // calling the caller's handler, so the highlight starts even if the handler triggers
    // navigation or heavy work.
    val handleClick = remember(onClick) {
        {
            tapFeedbackVisible = true
            onClick()
        }
    }
    // The background is chained before clickable, so it draws behind the content using the given
    // shape. Setting indication to null removes the default ripple, which leaves this background
    // as the only press feedback.
    return this
        .background(backgroundColor, shape)
        .clickable(interactionSource = source, indication = null, onClick = handleClick)
}
