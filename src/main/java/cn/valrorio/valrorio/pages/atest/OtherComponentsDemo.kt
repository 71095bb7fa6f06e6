/*
 * Builds a demo screen that shows shared UI components: a scrolling marquee, a calendar with
 * check-in markers, the load-more footer states, a search input and three rating widgets, each in
 * its own rounded, shadowed card. OtherComponentsDemoPage owns all interactive state in remembered
 * variables. Each component reports changes through its callback, which writes that state, and the
 * state is passed back in as the component's value, so the labels under each card update on
 * recomposition. The private helpers supply the card, title and labelled-row layouts.
 * otherComponentDemoDate produces date strings relative to today for the calendar markers.
 */
package cn.valrorio.valrorio.pages.atest

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import cn.valrorio.common.components.Rate
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.sp
import cn.valrorio.valrorio.R
import cn.valrorio.common.components.BoardMarquee
import cn.valrorio.common.components.CalendarClockItem
import cn.valrorio.common.components.Calendar
import cn.valrorio.common.components.LoadMore
import cn.valrorio.common.components.NavBar
import cn.valrorio.common.components.RateIconType
import cn.valrorio.common.components.SearchInputBar
import cn.valrorio.common.components.customKeyboardPan
import cn.valrorio.common.services.getDisplayService
import java.util.Calendar

/**
 * 测试页面：其它组件。
 */
@Composable
fun OtherComponentsDemoPage(onBack: () -> Unit) {
    // The ratings start at 3 and 2. mutableIntStateOf keeps a plain Int, so the value is not
    // boxed.
    var selectableRating by remember { mutableIntStateOf(3) }
    var heartRating by remember { mutableIntStateOf(2) }
    // searchText changes on every edit. submittedText changes only when the search bar reports a
    // submit.
    var searchText by remember { mutableStateOf("") }
    var submittedText by remember { mutableStateOf("") }
    // An empty string means no date has been picked yet. The Calendar receives it as-is, and the
    // label below falls back to 未选择.
    var selectedDate by remember { mutableStateOf("") }
    // 准备一组近期日期的打卡状态，用于演示日历。
    val clockItems = remember {
        // Offsets 0, 1 and 2 mark today, tomorrow and the day after. Only the third entry carries
        // an approval value.
        listOf(
            CalendarClockItem(
                date = otherComponentDemoDate(0),
                color = "#279F45",
                status = listOf("正常"),
            ),
            CalendarClockItem(
                date = otherComponentDemoDate(1),
                color = "#FFB300",
                status = listOf("外勤"),
            ),
            CalendarClockItem(
                date = otherComponentDemoDate(2),
                color = "#C40000",
                status = listOf("异常"),
                approval = "待审批",
            ),
        )
    }
    // The resource colors are resolved during composition and shared by every card, title and
    // label below.
    val pageBackground = colorResource(R.color.color_F0F0F0)
    val cardBackground = colorResource(R.color.color_FFFFFF)
    val cardBorder = colorResource(R.color.color_DCDCDC)
    val titleColor = colorResource(R.color.color_333333)
    val labelColor = colorResource(R.color.color_606060)

    Column(
        modifier = Modifier
            .customKeyboardPan()
            .fillMaxSize()
            .background(pageBackground),
    ) {
        // NavBar sits outside the scrolling column, so it stays in place while the cards scroll.
        NavBar(
            title = "其他组件",
            onBackClick = onBack,
        )
        // Only this inner column scrolls, and its children are centred horizontally.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(pageBackground)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            OtherComponentCard(backgroundColor = cardBackground, borderColor = cardBorder) {
                OtherComponentTitle("BoardMarquee", titleColor)
                BoardMarquee(
                    text = "这是一条用于测试 BoardMarquee 的长文本，会持续从右向左循环滚动展示。",
                    cycleGapWidth = 8f,
                    fontColor = titleColor,
                    fontSize = 14f,
                )
            }

            OtherComponentCard(backgroundColor = cardBackground, borderColor = cardBorder) {
                OtherComponentTitle("Calendar", titleColor)
                // The date chosen in onChange is stored in selectedDate and passed back as date,
                // so the calendar's selection is driven by this page's state.
                Calendar(
                    date = selectedDate,
                    clocks = clockItems,
                    onChange = { event ->
                        selectedDate = event.fulldate
                    },
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "选中日期：" + selectedDate.ifEmpty { "未选择" },
                    color = labelColor,
                    fontSize = getDisplayService().getFontSize(13f).sp,
                )
            }

            OtherComponentCard(backgroundColor = cardBackground, borderColor = cardBorder) {
                OtherComponentTitle("LoadMore", titleColor)
                // These calls show the three footer states side by side: loading, idle without the
                // no-more text, and idle with it. Each gets a zero bottom margin so they stack
                // tightly inside the card.
                LoadMore(loading = true, bottomMarginOverride = 0f)
                LoadMore(loading = false, showNoMore = false, bottomMarginOverride = 0f)
                LoadMore(loading = false, showNoMore = true, bottomMarginOverride = 0f)
            }

            OtherComponentCard(backgroundColor = cardBackground, borderColor = cardBorder) {
                OtherComponentTitle("SearchInputBar", titleColor)
                // This is a controlled input: each edit writes searchText, which flows back as
                // text. A submit copies the submitted value into submittedText without clearing
                // the input.
                SearchInputBar(
                    placeholder = "请输入搜索内容",
                    text = searchText,
                    onTextChange = { searchText = it },
                    onTextSubmit = { submittedText = it },
                    inputId = "other_component_search_input",
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    text = "输入内容：" + searchText.ifEmpty { "空" },
                    color = labelColor,
                    fontSize = getDisplayService().getFontSize(13f).sp,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = "提交内容：" + submittedText.ifEmpty { "未提交" },
                    color = labelColor,
                    fontSize = getDisplayService().getFontSize(13f).sp,
                )
            }

            OtherComponentCard(backgroundColor = cardBackground, borderColor = cardBorder) {
                OtherComponentTitle("Rate", titleColor)
                OtherRateRow("只读星级", labelColor) {
                    // The fixed value with disabled set and no onChange gives a display-only
                    // rating that never changes.
                    Rate(value = 3, disabled = true)
                }
                Spacer(modifier = Modifier.height(14.dp))
                OtherRateRow("可选择星级", labelColor) {
                    // Tapping a star writes selectableRating, and the new value is fed back as
                    // value, so the widget redraws with the new rating.
                    Rate(
                        value = selectableRating,
                        iconSize = 24f,
                        spacing = 5f,
                        disabled = false,
                        onChange = { selectableRating = it },
                    )
                }
                Spacer(modifier = Modifier.height(14.dp))
                OtherRateRow("爱心样式", labelColor) {
                    // The color literal is ARGB with full alpha (0xFF), so the hearts draw fully
                    // opaque.
                    Rate(
                        value = heartRating,
                        iconSize = 24f,
                        spacing = 5f,
                        color = Color(0xFFFF4D4F),
                        icon = RateIconType.HEART,
                        disabled = false,
                        onChange = { heartRating = it },
                    )
                }
            }

            // This fixed 200dp leaves extra scrollable space below the last card.
            Spacer(modifier = Modifier.height(200.dp))
        }
    }
}

@Composable
private fun OtherComponentCard(
    backgroundColor: Color,
    borderColor: Color,
    content: @Composable () -> Unit,
) {
    // Modifier order matters here. The first padding has only start, top and end, all 15dp with a
    // bottom of 0, so it acts as an outer margin: stacked cards are 15dp apart and the last card
    // has no bottom gap. Shadow, background and border then share the same 12dp rounded shape. The
    // final 15dp padding insets the content inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(15.dp, 15.dp, 15.dp)
            .shadow(10.dp, RoundedCornerShape(12.dp))
            .background(backgroundColor, RoundedCornerShape(12.dp))
            .border(1.dp, borderColor, RoundedCornerShape(12.dp))
            .padding(15.dp),
        content = { content() },
    )
}

@Composable
private fun OtherComponentTitle(
    text: String,
    color: Color,
) {
    // The title spans the full width and leaves a 16dp gap before the card's content. The size 16
    // is passed through getFontSize before being turned into sp.
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp),
        color = color,
        fontSize = getDisplayService().getFontSize(16f).sp,
    )
}

@Composable
private fun OtherRateRow(
    label: String,
    labelColor: Color,
    content: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all remaining width, which pushes the content to the row's
        // end edge.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = labelColor,
            fontSize = getDisplayService().getFontSize(14f).sp,
        )
        content()
    }
}

/** 生成测试页面使用的日历日期。 */
private fun otherComponentDemoDate(offsetDays: Int): String {
    // add moves the date forward across month and year boundaries, so an offset past the last day
    // of a month lands in the next month.
    val calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, offsetDays)
    }
    val year = calendar.get(Calendar.YEAR)
    // Calendar.MONTH is zero-based, so index 2 becomes 3 and is padded to "03". Day 5 becomes
    // "05". The year is not padded, giving a year-month-day string joined by hyphens.
    val month = (calendar.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
    val day = calendar.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
    return "$year-$month-$day"
}
