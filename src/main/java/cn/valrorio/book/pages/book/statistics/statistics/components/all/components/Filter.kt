/*
 * Renders a stateless filter panel with four stacked parts: a date range row with a select-all
 * toggle, a price range row, a row of five picker buttons, and a strip of removable selected tags.
 * AllStatisticsFilterPanel reads every shown value from its param and selectedList arguments and
 * passes each tap straight to a callback from the caller. A change on screen therefore appears
 * only once the caller recomposes the panel with new values. Every tappable element goes through
 * clickablePressed, which draws a pressed background color instead of a default indication. Font
 * sizes come from passing a base size to getDisplayService().getFontSize.
 */
package cn.valrorio.book.pages.book.statistics.statistics.components.all.components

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
import kotlinx.coroutines.delay

/**
 * Entry point of the panel; it holds no filter state of its own. Every parameter has a default, so
 * it can be called with no arguments and shows empty ranges, no tags and taps that do nothing.
 * Callbacks are forwarded unchanged to the row that owns the matching control.
 * onRemoveSelectedClick receives the position of the tapped tag in selectedList.
 */
@Composable
fun AllStatisticsFilterPanel(
    param: AllFilterPanelParamView = AllFilterPanelParamView(),
    selectedList: List<AllSelectedTagItem> = emptyList(),
    onStartDateChange: () -> Unit = {},
    onEndDateChange: () -> Unit = {},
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
    Column(
        Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        AllDateFilterRow(
            startDate = param.startDate,
            endDate = param.endDate,
            selectAll = param.selectAll,
            onStartDateChange = onStartDateChange,
            onEndDateChange = onEndDateChange,
            onSelectAllClick = onSelectAllClick
        )

        AllPriceFilterRow(
            startPrice = param.startPrice,
            endPrice = param.endPrice,
            onStartPricePicker = onStartPricePicker,
            onEndPricePicker = onEndPricePicker
        )

        AllQuickFilterRow(
            onGetcarPersonPick = onGetcarPersonPick,
            onSalePersonPick = onSalePersonPick,
            onPayPersonPick = onPayPersonPick,
            onPayeePersonPick = onPayeePersonPick,
            onFilterClick = onFilterClick
        )

        // Draws nothing and takes no height when selectedList is empty, so the panel shrinks to
        // the three filter rows.
        AllSelectedTagBar(
            list = selectedList,
            onTapTag = onRemoveSelectedClick,
            onClear = onClearSelectedClick
        )
    }
}

/**
 * The label takes a fixed 55 dp plus 10 dp start padding and the select button a fixed 60 dp. The
 * inner weighted row takes what is left and splits it evenly between the two date boxes.
 */
@Composable
private fun AllDateFilterRow(
    startDate: String,
    endDate: String,
    selectAll: Boolean,
    onStartDateChange: () -> Unit,
    onEndDateChange: () -> Unit,
    onSelectAllClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AllFilterLabel(text = "收车日期")
        Row(
            Modifier
                .weight(1f)
                .padding(start = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Dates are shown through displayDateText, so slashes in the caller's value appear as
            // dashes.
            AllDateBox(
                text = startDate.displayDateText(),
                modifier = Modifier.weight(1f),
                onClick = onStartDateChange
            )
            AllRangeSeparator()
            AllDateBox(
                text = endDate.displayDateText(),
                modifier = Modifier.weight(1f),
                onClick = onEndDateChange
            )
        }
        // The caption flips between the two strings according to selectAll; the tap only calls
        // onSelectAllClick and leaves the flag to the caller. Because this button sits on the
        // right edge, only its left corners are rounded when pressed, and its content is pushed to
        // the end with 10 dp of padding.
        AllSelectorButton(
            text = if (selectAll) "反选" else "全选",
            buttonWidth = 60.dp,
            contentEndPadding = 10.dp,
            contentArrangement = Arrangement.End,
            pressedShape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
            onTap = onSelectAllClick
        )
    }
}

/**
 * Unlike the date row, this row has no trailing button, so the inner row takes 10 dp end padding
 * to keep the second box off the edge.
 */
@Composable
private fun AllPriceFilterRow(
    startPrice: String,
    endPrice: String,
    onStartPricePicker: () -> Unit,
    onEndPricePicker: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AllFilterLabel(text = "车辆成本")
        Row(
            Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AllPriceBox(
                text = startPrice,
                modifier = Modifier.weight(1f),
                onClick = onStartPricePicker
            )
            AllRangeSeparator()
            AllPriceBox(
                text = endPrice,
                modifier = Modifier.weight(1f),
                onClick = onEndPricePicker
            )
        }
    }
}

/**
 * Fixed 55 dp width keeps the range boxes of both rows lined up; longer labels are cut with an
 * ellipsis.
 */
@Composable
private fun AllFilterLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .padding(start = 10.dp)
            .width(55.dp),
        color = colorResource(R.color.color_C4C4C4),
        fontSize = getDisplayService().getFontSize(13f).sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * padding comes after clickablePressed, so the 5 dp side padding stays inside the tappable and
 * highlighted area. clip rounds the pressed background to the same 3 dp corners as the border.
 */
@Composable
private fun AllDateBox(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(3.dp))
            .border(
                0.5.dp,
                colorResource(R.color.color_F0F0F0),
                RoundedCornerShape(3.dp)
            )
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(3.dp),
                onClick = onClick
            )
            .padding(5.dp, 0.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted text takes all width not used by the arrow. Step-based auto size shrinks
        // the text in 0.5 sp steps, from the scaled 12 sp down to the scaled 9 sp, until the
        // single unwrapped line fits. Anything still too long is clipped rather than ellipsized.
        Text(
            text = text,
            color = colorResource(R.color.color_333333),
            fontSize = getDisplayService().getFontSize(12f).sp,
            autoSize = TextAutoSize.StepBased(
                minFontSize = getDisplayService().getFontSize(9f).sp,
                maxFontSize = getDisplayService().getFontSize(12f).sp,
                stepSize = 0.5.sp
            ),
            textAlign = TextAlign.Center,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
            modifier = Modifier.weight(1f)
        )
        AllFilterArrow(
            Modifier
                .padding(start = 5.dp)
                .requiredSize(10.dp)
        )
    }
}

/**
 * A value that is blank, including one made only of whitespace, is treated as unset. The box then
 * shows the placeholder in grey instead of the value in black, so the caller must pass an empty or
 * blank string for "no price".
 */
@Composable
private fun AllPriceBox(
    text: String,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val hasText = text.isNotBlank()
    Row(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(3.dp))
            .border(
                0.5.dp,
                colorResource(R.color.color_F0F0F0),
                RoundedCornerShape(3.dp)
            )
            .clickablePressed(
                normalColor = Color.Transparent,
                shape = RoundedCornerShape(3.dp),
                onClick = onClick
            )
            .padding(5.dp, 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = if (hasText) text else "输入金额",
            modifier = Modifier.weight(1f),
            color = colorResource(if (hasText) R.color.color_000000 else R.color.color_8B8B8B),
            fontSize = getDisplayService().getFontSize(13f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // The unit text has no weight and is measured at its own width; the value before it takes
        // the remaining space and ellipsizes first.
        Text(
            text = "元",
            color = colorResource(R.color.color_606060),
            fontSize = getDisplayService().getFontSize(13f).sp
        )
    }
}

@Composable
private fun AllRangeSeparator() {
    Text(
        text = "-",
        modifier = Modifier.padding(5.dp, 0.dp),
        color = colorResource(R.color.color_8B8B8B),
        fontSize = getDisplayService().getFontSize(13f).sp
    )
}

/**
 * SpaceBetween pins the first and last buttons to the row edges and spreads the leftover width
 * evenly between the five fixed-width buttons.
 */
@Composable
private fun AllQuickFilterRow(
    onGetcarPersonPick: () -> Unit,
    onSalePersonPick: () -> Unit,
    onPayPersonPick: () -> Unit,
    onPayeePersonPick: () -> Unit,
    onFilterClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(34.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Sits on the left edge, so only its right corners are rounded when pressed and its
        // content starts 10 dp in.
        AllSelectorButton(
            text = "收车人",
            contentStartPadding = 10.dp,
            pressedShape = RoundedCornerShape(topEnd = 3.dp, bottomEnd = 3.dp),
            onTap = onGetcarPersonPick
        )
        AllSelectorButton(
            text = "销售人",
            onTap = onSalePersonPick
        )
        AllSelectorButton(
            text = "付款人",
            onTap = onPayPersonPick
        )
        AllSelectorButton(
            text = "收款人",
            onTap = onPayeePersonPick
        )
        // Mirror of the first button: it sits on the right edge, with left corners rounded and
        // content pushed to the end.
        AllSelectorButton(
            text = "筛选",
            contentEndPadding = 10.dp,
            contentArrangement = Arrangement.End,
            pressedShape = RoundedCornerShape(topStart = 3.dp, bottomStart = 3.dp),
            onTap = onFilterClick
        )
    }
}

/**
 * Fixed-width button made of a caption and a down arrow. The defaults fit a button in the middle
 * of a row. Buttons on an edge override the padding, arrangement and pressed shape so the
 * highlight stays square against the screen edge.
 */
@Composable
private fun AllSelectorButton(
    text: String,
    buttonWidth: Dp = 66.dp,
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
            fontSize = getDisplayService().getFontSize(13f).sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        AllFilterArrow(Modifier.padding(start = 2.dp))
    }
}

/**
 * The tags scroll horizontally inside the weighted row, while the clear button stays fixed at the
 * right end.
 */
@Composable
private fun AllSelectedTagBar(
    list: List<AllSelectedTagItem>,
    onTapTag: (Int) -> Unit,
    onClear: () -> Unit
) {
    if (list.isEmpty()) return
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(30.dp)
            .background(colorResource(R.color.color_F0F0F0)),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            Modifier
                .weight(1f)
                .height(30.dp)
                .horizontalScroll(rememberScrollState()),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each tag captures its index at this composition, so onTapTag receives positions into
            // the current list. If the caller removes an item, later indexes shift on the next
            // composition.
            list.forEachIndexed { index, item ->
                AllSelectedTag(item = item, onClick = { onTapTag(index) })
            }
            // Trailing 30 dp space inside the scroll content, after the last tag.
            Spacer(Modifier.width(30.dp))
        }
        // Its normal color equals the bar background, so it looks part of the bar until pressed;
        // it uses the default 3 dp pressed shape.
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
 * The whole chip, including the close icon, is a single tap target that calls onClick; the icon
 * has no handler of its own.
 */
@Composable
private fun AllSelectedTag(
    item: AllSelectedTagItem,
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
            .padding(10.dp, 0.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Texts are separated by 6 dp gaps with none after the last; for three texts the end
        // paddings are 6, 6 and 0 dp. An empty texts list leaves only the close icon.
        item.texts.forEachIndexed { i, text ->
            Text(
                text = text,
                modifier = Modifier.padding(end = if (i == item.texts.lastIndex) 0.dp else 6.dp),
                color = colorResource(R.color.color_000000),
                fontSize = getDisplayService().getFontSize(11f).sp,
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
 * Returns the string unchanged if it contains four dashes in a row, even if it also contains
 * slashes. Otherwise every slash becomes a dash, so "a/b/c" is shown as "a-b-c".
 */
private fun String.displayDateText(): String {
    return if (contains("----")) this else replace("/", "-")
}

@Composable
private fun AllFilterArrow(modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(R.drawable.book_down),
        contentDescription = null,
        modifier = modifier.requiredSize(10.dp),
        contentScale = ContentScale.Fit,
        colorFilter = ColorFilter.tint(colorResource(R.color.color_333333))
    )
}

/**
 * Each call site remembers its own interaction source and flag, so this must be called
 * unconditionally inside composition like any remember-based code.
 */
@Composable
private fun Modifier.clickablePressed(
    normalColor: Color,
    shape: RoundedCornerShape = RoundedCornerShape(3.dp),
    onClick: () -> Unit
): Modifier {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Holds the pressed look for a short time after a click, so a tap still shows the pressed
    // color even when the press interaction has already ended.
    var tapPressed by remember { mutableStateOf(false) }
    // Keyed on tapPressed, so the timer starts when a click sets it to true and the effect does
    // nothing when it resets to false. A second click within the 100 ms does not change the key,
    // so the highlight still ends 100 ms after the first click.
    LaunchedEffect(tapPressed) {
        if (tapPressed) {
            delay(100)
            tapPressed = false
        }
    }
    val bgColor = if (pressed || tapPressed) {
        colorResource(R.color.color_pressed)
    } else {
        normalColor
    }
    // background is applied before clickable and drawn in the given shape. indication = null turns
    // off the default indication, so this color swap is the only visual feedback. tapPressed is
    // set before the caller's onClick runs.
    return background(bgColor, shape).clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = {
            tapPressed = true
            onClick()
        }
    )
}
