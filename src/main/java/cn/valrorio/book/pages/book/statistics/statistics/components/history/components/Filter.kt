/*
 * Draws a statistics-history filter panel in Compose. The panel holds no filter state of its own.
 * Dates, prices, the select-all flag and the chosen tags all come in through param and
 * selectedList, and every tap is passed to a caller callback. The one exception is the date tip,
 * which opens a modal straight from this code and words it from the shown date, or from yesterday
 * when that date cannot be parsed. Each tap target goes through clickablePressed, which keeps a
 * per-call-site interaction source plus a short tap-highlight flag, so every control gives the
 * same pressed colour.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.history.components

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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.common.utils.Uni

import java.time.DateTimeException
import java.time.LocalDate
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay

//顶部筛选面板最外层容器，固定背景色。
@Composable
fun HistoryStatisticsFilterPanel(
        param: HistoryFilterPanelParamView = HistoryFilterPanelParamView(),
        selectedList: List<HistorySelectedTagItem> = emptyList(),
        onStartDateChange: () -> Unit = {},
        onSelectAllClick: () -> Unit = {},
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
    // These values are read fresh on each composition. A new value reaches the screen only when
    // the caller passes a new param, because nothing here writes back to it.
    val startDate = param.startDate
    val selectAll = param.selectAll
    val startPrice = param.startPrice
    val endPrice = param.endPrice
    // The lambda is remembered with param as its key. It therefore keeps one instance while param
    // stays the same, and it is rebuilt with the new startDate once param changes, so the tip
    // always matches the date shown.
    val showTip = remember(param) {
                {
                    // The modal opens right from the tap; no caller callback is involved in the
                    // tip.
                    showHistoryStatTip(
                            startDate = startDate,
                    )
                }
            }

    // The child order here sets the top-to-bottom order: date row, price row, quick-filter row,
    // then the optional tag bar.
    Column(
                    modifier = Modifier
                            .fillMaxWidth()
                            .background(colorResource(R.color.color_FFFFFF))
            ) {
        HistoryDateFilterRow(
                startDate = startDate,
                selectAll = selectAll,
                onShowTip = showTip,
                onStartDateChange = onStartDateChange,
                onSelectAllClick = onSelectAllClick
        )
        HistoryPriceFilterRow(
                startPrice = startPrice,
                endPrice = endPrice,
                onStartPricePicker = onStartPricePicker,
                onEndPricePicker = onEndPricePicker
        )
        HistoryQuickFilterRow(
                onGetcarPersonPick = onGetcarPersonPick,
                onSalePersonPick = onSalePersonPick,
                onPayPersonPick = onPayPersonPick,
                onPayeePersonPick = onPayeePersonPick,
                onFilterClick = onFilterClick
        )
        // The tag bar is left out of composition when nothing is selected, so the panel is 30dp
        // shorter in that case.
        if (selectedList.isNotEmpty()) {
            // The removal callback gets the tag's position in selectedList, so the caller must
            // resolve it against the same list it passed in.
            HistorySelectedTagBar(
                    list = selectedList,
                    onTapTag = onRemoveSelectedClick,
                    onClear = onClearSelectedClick
            )
        }
    }
}

//账本库存历史单据页顶部筛选面板入口，复用库存历史筛选面板。
@Composable
fun CashbookStatisticsHistoryFilterPanel(
        param: HistoryFilterPanelParamView = HistoryFilterPanelParamView(),
        selectedList: List<HistorySelectedTagItem> = emptyList(),
        onStartDateChange: () -> Unit = {},
        onSelectAllClick: () -> Unit = {},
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
    // Forwards every argument unchanged, so both entry points draw and behave identically.
    HistoryStatisticsFilterPanel(
            param = param,
            selectedList = selectedList,
            onStartDateChange = onStartDateChange,
            onSelectAllClick = onSelectAllClick,
            onStartPricePicker = onStartPricePicker,
            onEndPricePicker = onEndPricePicker,
            onGetcarPersonPick = onGetcarPersonPick,
            onSalePersonPick = onSalePersonPick,
            onPayPersonPick = onPayPersonPick,
            onPayeePersonPick = onPayeePersonPick,
            onFilterClick = onFilterClick,
            onRemoveSelectedClick = onRemoveSelectedClick,
            onClearSelectedClick = onClearSelectedClick,
    )
}

//日期区，包含“?”说明、查看历史日期和全选/反选按钮。
@Composable
private fun HistoryDateFilterRow(
        startDate: String,
        selectAll: Boolean,
        onShowTip: () -> Unit,
        onStartDateChange: () -> Unit,
        onSelectAllClick: () -> Unit
) {
    // The 40dp row has three parts: the tip trigger sized to its content, the date box taking the
    // spare width, and a fixed 70dp select button.
    Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
        // The highlight shape is square on the left and rounded on the right, so the pressed
        // colour sits flush against the screen edge.
        Row(
                        modifier = Modifier
                                .height(30.dp)
                                .clickablePressed(
                                        normalColor = Color.Transparent,
                                        shape = RoundedCornerShape(0.dp, 3.dp, 3.dp, 0.dp),
                                        onClick = onShowTip
                                )
                                .padding(start = 10.dp, end = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                ) {
            Text(
                            text = "查看历史日期",
                            color = colorResource(R.color.color_000000),
                            fontSize = getDisplayService().getFontSize(12f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                    )
            Image(
                            painter = painterResource(R.drawable.tip_btn),
                            contentDescription = null,
                            modifier = Modifier
                                    .padding(start = 5.dp, bottom = 1.dp)
                                    .size(14.dp),
                            contentScale = ContentScale.Fit,
                            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
                    )
        }
        // weight(1f) gives the date box all width left over after the tip trigger and the 70dp
        // button.
        Row(
                        modifier = Modifier
                                .weight(1f)
                                .padding(start = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                ) {
            // A placeholder containing "----" is shown as is; any other text has its slashes
            // turned into dashes, so "yyyy/MM/dd" shows as "yyyy-MM-dd".
            HistoryDateBox(
                            text = displayDateText(startDate),
                            modifier = Modifier.weight(1f),
                            onClick = onStartDateChange
                    )
        }
        // The label only mirrors param.selectAll: true shows "反选" and false shows "全选". Tapping
        // does not flip it; the caller must send a new param.
        HistorySelectorButton(
                        text = if (selectAll) "反选" else "全选",
                        width = 70.dp,
                        endPadding = 10.dp,
                        arrangement = Arrangement.End,
                        shape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
                        onTap = onSelectAllClick
                )
    }
}

//价格区，按输入框形式展示价格筛选。
@Composable
private fun HistoryPriceFilterRow(
        startPrice: String,
        endPrice: String,
        onStartPricePicker: () -> Unit,
        onEndPricePicker: () -> Unit
) {
    // The price row gives the label its natural width and splits the rest between two equal boxes.
    Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp),
                    verticalAlignment = Alignment.CenterVertically
            ) {
        Text(
                        text = "车辆成本",
                        modifier = Modifier.padding(start = 10.dp),
                        color = colorResource(R.color.color_C4C4C4),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                )
        Row(
                        modifier = Modifier
                                .weight(1f)
                                .padding(start = 10.dp, end = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                ) {
            // Both boxes have weight 1f, so they share the width left beside the separator
            // equally.
            HistoryPriceBox(
                            text = startPrice,
                            modifier = Modifier.weight(1f),
                            onClick = onStartPricePicker
                    )
            HistoryRangeSeparator()
            HistoryPriceBox(
                            text = endPrice,
                            modifier = Modifier.weight(1f),
                            onClick = onEndPricePicker
                    )
        }
    }
}

//快捷筛选区，包含收车人、销售人、付款人、收款人和筛选按钮。
@Composable
private fun HistoryQuickFilterRow(
        onGetcarPersonPick: () -> Unit,
        onSalePersonPick: () -> Unit,
        onPayPersonPick: () -> Unit,
        onPayeePersonPick: () -> Unit,
        onFilterClick: () -> Unit
) {
    // The five buttons default to 66dp each, and SpaceBetween spreads any spare width into the
    // gaps between them.
    Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(34.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
            ) {
        // The first button is rounded on the right and padded 10dp at the start. This mirrors the
        // last button, which is rounded on the left with 10dp end padding, so both outer buttons'
        // highlights meet the screen edges squarely.
        HistorySelectorButton(
                        text = "收车人",
                        startPadding = 10.dp,
                        shape = RoundedCornerShape(0.dp, 3.dp, 3.dp, 0.dp),
                        onTap = onGetcarPersonPick
                )
        HistorySelectorButton(
                        text = "销售人",
                        onTap = onSalePersonPick
                )
        HistorySelectorButton(
                        text = "付款人",
                        onTap = onPayPersonPick
                )
        HistorySelectorButton(
                        text = "收款人",
                        onTap = onPayeePersonPick
                )
        // Arrangement.End pushes the text and arrow against the right padding instead of centring
        // them.
        HistorySelectorButton(
                        text = "筛选",
                        endPadding = 10.dp,
                        shape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
                        arrangement = Arrangement.End,
                        onTap = onFilterClick
                )
    }
}

//日期输入框。
@Composable
private fun HistoryDateBox(text: String, modifier: Modifier, onClick: () -> Unit) {
    // Clip comes before the border and the highlight, so the pressed colour stays inside the
    // rounded corners. Padding is applied after clickablePressed, so the whole 30dp box, padding
    // included, is the tap target.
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
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
            ) {
        // StepBased autoSize tries the scaled 12sp size first, then steps down 0.5sp at a time
        // (11.5, 11, and so on) to the scaled 9sp size until the text fits one line. Text still
        // too long at the minimum size is clipped, not wrapped.
        Text(
                        text = text,
                        modifier = Modifier.weight(1f),
                        color = colorResource(R.color.color_333333),
                        fontSize = getDisplayService().getFontSize(12f).sp,
                        maxLines = 1,
                        overflow = TextOverflow.Clip,
                        autoSize = TextAutoSize.StepBased(
                                minFontSize = getDisplayService().getFontSize(9f).sp,
                                maxFontSize = getDisplayService().getFontSize(12f).sp,
                                stepSize = 0.5.sp,
                        ),
                        softWrap = false,
                        textAlign = TextAlign.Center,
                )
        // The arrow keeps a fixed 10dp size while the weighted text above takes the rest of the
        // row.
        HistoryFilterArrow(modifier = Modifier
                .padding(start = 5.dp)
                .requiredSize(10.dp))
    }
}

//价格输入框，内容为空时显示占位文案。
@Composable
private fun HistoryPriceBox(text: String, modifier: Modifier, onClick: () -> Unit) {
    // isBlank treats whitespace-only input as empty, so "   " also shows the grey "输入金额"
    // placeholder.
    val emptyPriceText = text.isBlank()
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
                    verticalAlignment = Alignment.CenterVertically
            ) {
        // With weight 1f, a long amount is ellipsised while the "元" unit stays visible at the
        // right edge.
        Text(
                        text = if (emptyPriceText) "输入金额" else text,
                        modifier = Modifier.weight(1f),
                        color = colorResource(
                                if (emptyPriceText) {
                                    R.color.color_8B8B8B
                                } else {
                                    R.color.color_000000
                                }
                        ),
                        fontSize = getDisplayService().getFontSize(13f).sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                )
        // The unit is always shown, with the placeholder as well as with a real amount.
        Text(
                        text = "元",
                        color = colorResource(R.color.color_606060),
                        fontSize = getDisplayService().getFontSize(13f).sp
                )
    }
}

//价格区两个输入框之间的连接符。
@Composable
private fun HistoryRangeSeparator() {
    Text(
            text = "-",
            modifier = Modifier.padding(horizontal = 5.dp),
            color = colorResource(R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp
    )
}

//快捷筛选按钮，文字右侧带箭头。
@Composable
private fun HistorySelectorButton(
        text: String,
        width: Dp = 66.dp,
        startPadding: Dp = 5.dp,
        endPadding: Dp = 5.dp,
        arrangement: Arrangement.Horizontal = Arrangement.Center,
        shape: RoundedCornerShape = RoundedCornerShape(3.dp),
        onTap: () -> Unit
) {
    // The width is fixed (66dp by default). Padding is applied after clickablePressed, so the full
    // width is both tappable and highlighted.
    Row(
            modifier = Modifier
                    .width(width)
                    .height(30.dp)
                    .clickablePressed(
                            normalColor = Color.Transparent,
                            shape = shape,
                            onClick = onTap
                    )
                    .padding(start = startPadding, end = endPadding),
                    horizontalArrangement = arrangement,
                    verticalAlignment = Alignment.CenterVertically
    ) {
        // Text longer than the width, minus padding and the arrow, ends in an ellipsis on one
        // line.
        Text(
                text = text,
                color = colorResource(R.color.color_333333),
                fontSize = getDisplayService().getFontSize(13f).sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
        )
        HistoryFilterArrow(modifier = Modifier.padding(start = 2.dp))
    }
}

//已选标签横向滚动区，右侧为清空按钮。
@Composable
private fun HistorySelectedTagBar(
        list: List<HistorySelectedTagItem>,
        onTapTag: (Int) -> Unit,
        onClear: () -> Unit
) {
    // The 30dp strip has the same grey as the clear button, so that button shows no edge until it
    // is pressed.
    Row(
                    modifier = Modifier
                            .fillMaxWidth()
                            .height(30.dp)
                            .background(colorResource(R.color.color_F0F0F0)),
                    verticalAlignment = Alignment.CenterVertically
            ) {
        // weight(1f) bounds the scroll area to the width left by the 30dp clear button, and the
        // tags scroll sideways inside it. The scroll offset is remembered, so it survives
        // recomposition.
        Row(
                        modifier = Modifier
                                .weight(1f)
                                .height(30.dp)
                                .horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.CenterVertically
                ) {
            // Each tag's removal lambda is remembered with onTapTag and index as keys, so it stays
            // stable while both are unchanged. When an earlier tag is removed, the later tags
            // shift index and get new lambdas that report their new positions.
            list.forEachIndexed { index, item ->
                val remove = remember(onTapTag, index) {
                            {
                                onTapTag(index)
                            }
                        }
                HistorySelectedTag(
                        item = item,
                        onClick = remove
                )
            }
            // The trailing 30dp space lets the last tag scroll fully clear of the bar's end.
            Spacer(modifier = Modifier.width(30.dp))
        }
        // The clear button keeps the default 3dp highlight shape, and its normal colour matches
        // the bar behind it.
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
                            modifier = Modifier.size(14.dp),
                            contentScale = ContentScale.Fit,
                            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
                    )
        }
    }
}

//单个已选标签，多段文本横向排列，右侧为关闭图标。
@Composable
private fun HistorySelectedTag(item: HistorySelectedTagItem, onClick: () -> Unit) {
    // The outer 10dp start padding sits before clip and the highlight, so the gap between tags
    // stays grey and cannot be tapped. The inner 10dp horizontal padding lies inside the white
    // tappable chip.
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
                    verticalAlignment = Alignment.CenterVertically
            ) {
        // Segments are spaced 6dp apart, except the last, which gets 0dp so that the close icon's
        // own 8dp is the only gap before it. An empty texts list gives a chip holding only the
        // close icon.
        item.texts.forEachIndexed { index, text ->
            Text(
                            text = text,
                            modifier = Modifier.padding(
                                    end = if (index == item.texts.lastIndex) 0.dp else 6.dp
                            ),
                            color = colorResource(R.color.color_000000),
                            fontSize = getDisplayService().getFontSize(11f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                    )
        }
        Image(
                        painter = painterResource(R.drawable.close),
                        contentDescription = null,
                        modifier = Modifier
                                .padding(start = 8.dp)
                                .size(9.dp),
                        contentScale = ContentScale.Fit,
                        colorFilter = ColorFilter.tint(colorResource(R.color.color_000000))
                )
    }
}

//日期框和筛选按钮右侧的箭头。
@Composable
private fun HistoryFilterArrow(modifier: Modifier = Modifier) {
    // requiredSize overrides any size the caller's modifier sets, so the arrow is always drawn at
    // 10dp.
    Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = modifier.requiredSize(10.dp),
            contentScale = ContentScale.Fit,
            colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
    )
}

//日期为空时保留占位文案，否则把“/”替换为“-”。
private fun displayDateText(text: String): String {
    // Any text containing four dashes in a row counts as the placeholder, for example
    // "----/--/--", and is returned untouched.
    if (text.contains("----")) {
        return text
    }
    // Only slashes are replaced here; dots are left as they are.
    return text.replace("/", "-")
}

//弹窗说明历史统计数据的计算口径。
private fun showHistoryStatTip(startDate: String) {
    // The same date text is used three times in the message, so all three refer to one day.
    val previousDateText = getHistoryPreviousDateText(startDate)
    // showCancel is false, so the modal offers only the "确定" button.
    Uni.showModal(
            title = "示例说明",
            content = "您查看${previousDateText}库存历史：页面上的统计数据则是截止到${previousDateText}23时59分时“库存”状态的所有车辆，同时是按上述车辆里账单的收/付款日期截止到${previousDateText}计算得来。",
            showCancel = false,
            confirmText = "确定"
    )
}

//当前查看日期可解析时直接使用该日期，否则取系统日期的前一天。
private fun getHistoryPreviousDateText(startDate: String): String {
    // parseHistoryDate returns null both for the placeholder and for text it cannot parse, and
    // either case falls through to the fallback below.
    val currentDate = parseHistoryDate(startDate)
    if (currentDate != null) {
        return formatHistoryDateText(currentDate)
    }
    // The fallback is worked out when the tip is tapped, as the device's current date minus one
    // day.
    return formatHistoryDateText(LocalDate.now().minusDays(1))
}

//解析以“/”“-”“.”分隔的年月日，无法解析时返回 null。
private fun parseHistoryDate(startDate: String): LocalDate? {
    // Trimming comes first, so " ----/--/-- " still matches the placeholder. Slashes and dots are
    // then both turned into dashes, so all three separators split the same way.
    val normalDate = startDate.trim()
            .takeIf { it.isNotEmpty() && it != "----/--/--" }
            ?.replace("/", "-")
            ?.replace(".", "-")
            ?: return null
    // Exactly three parts are required. "10-20" gives two and returns null; a four-part string
    // also returns null.
    val parts = normalDate.split("-")
    if (parts.size != 3) {
        return null
    }
    // toIntOrNull accepts leading zeros, so "05" becomes 5. Any non-numeric part, such as a
    // trailing time, returns null.
    val year = parts[0].toIntOrNull() ?: return null
    val month = parts[1].toIntOrNull() ?: return null
    val day = parts[2].toIntOrNull() ?: return null
    // LocalDate.of throws DateTimeException for a month of 13 or a day of 31 in a 30-day month.
    // That is turned into null here, so the tip falls back to yesterday.
    return try {
        LocalDate.of(year, month, day)
    } catch (_: DateTimeException) {
        null
    }
}

//弹窗里的日期按固定的“年月日”格式显示。
private fun formatHistoryDateText(date: LocalDate): String {
    // MM and dd are zero-padded, so month 3, day 7 gives "03月07日" after the four-digit year and
    // "年".
    return date.format(DateTimeFormatter.ofPattern("yyyy年MM月dd日"))
}

//点击背景效果，按压态与轻点短反馈合并处理。
@Composable
private fun Modifier.clickablePressed(
        normalColor: Color,
        shape: RoundedCornerShape = RoundedCornerShape(3.dp),
        onClick: () -> Unit
): Modifier {
    // The interaction source is remembered per call site. Each clickablePressed call therefore
    // needs a stable place in composition, which it has here because no call is made
    // conditionally.
    val interactionSource = remember { MutableInteractionSource() }
    // pressed is true only while a press is held down.
    val pressed by interactionSource.collectIsPressedAsState()
    var showTapHighlight by remember { mutableStateOf(false) }

    // The effect restarts whenever the flag changes. When the flag is true it waits 100ms, then
    // clears it, and the restart on false does nothing. A second tap within the 100ms sets true
    // again while the flag is already true, so the timer is not extended.
    LaunchedEffect(showTapHighlight) {
        if (showTapHighlight) {
            delay(100)
            showTapHighlight = false
        }
    }

    // A tap too quick to show a visible pressed state still gets about 100ms of highlight through
    // showTapHighlight.
    val backgroundColor = if (pressed || showTapHighlight) {
        colorResource(R.color.color_pressed)
    } else {
        normalColor
    }
    // The wrapper is rebuilt only when onClick changes. It sets the highlight flag before running
    // the caller's action.
    val tapFeedbackClick = remember(onClick) {
        {
            showTapHighlight = true
            onClick()
        }
    }

    // The background is drawn under the content, and indication is null, so this colour is the
    // only tap feedback. The shape affects only the background; it is not clipped unless the
    // caller clips earlier in the chain.
    return this
            .background(backgroundColor, shape)
            .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = tapFeedbackClick
            )
}
