package cn.valrorio.book.pages.book.common.daily_filter

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

/**
 * Section header with a title, an optional action chip and a switch label with an expand arrow;
 * all taps go to the caller's callbacks.
 */
@Composable
private fun DailyFilterRightSectionHeader(
    name: String,
    isExpanded: Boolean,
    switchName: String,
    actionName: String?,
    modifier: Modifier = Modifier,
    onSwitchTap: () -> Unit,
    onAction: () -> Unit,
    onToggle: () -> Unit
) {
    // The whole header toggles the section. The nested clickables on the action chip and the
    // switch area handle their own taps, so tapping them does not also call onToggle.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 11.dp)
            .clickable(onClick = { onToggle() }),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the title all leftover width, so a long name is cut with an ellipsis and
        // the action and switch keep their natural width.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Image(
                painter = painterResource(R.drawable.icome_calen),
                contentDescription = null,
                modifier = Modifier.size(18.dp)
            )
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text = name,
                color = colorResource(R.color.color_999999),
                fontSize = displayService.getFontSize(14.0f).sp,
                fontWeight = FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
        // Both null and "" hide the chip, and its trailing spacer goes with it so no gap is left.
        if (!actionName.isNullOrEmpty()) {
            // Modifier order matters: clip comes before clickable so the press ripple is clipped
            // to the 14dp rounded shape, and padding comes last so the padded area is tappable
            // too.
            Text(
                text = actionName,
                color = colorResource(R.color.color_288CFF),
                fontSize = displayService.getFontSize(12.0f).sp,
                fontWeight = FontWeight.Normal,
                modifier = Modifier
                    .border(0.5.dp, colorResource(R.color.color_288CFF))
                    .clip(RoundedCornerShape(14.dp))
                    .clickable(onClick = { onAction() })
                    .padding(horizontal = 9.dp, vertical = 3.dp),
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(5.dp))
        }
        // This area only calls onSwitchTap. The arrow shows isExpanded: up when expanded, down
        // otherwise.
        Row(
            modifier = Modifier.clickable(onClick = { onSwitchTap() }),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(
                text = switchName,
                color = colorResource(R.color.color_999999),
                fontSize = displayService.getFontSize(12.0f).sp,
                fontWeight = FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(8.dp))
            Image(
                painter = painterResource(
                    if (isExpanded) R.drawable.icome_orange_up else R.drawable.icome_orange_down
                ),
                contentDescription = null,
                modifier = Modifier.size(7.dp)
            )
        }
    }
}

/**
 * One selectable option row. Selected state sets the text color, bold weight and check icon
 * together.
 */
@Composable
private fun DailyFilterRightOptionRow(
    option: DailyFilterOption,
    isLastInSection: Boolean,
    leftPadding: Dp,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
    ) {
        // Clickable is applied before padding, so the full 45dp row, including the caller-chosen
        // leftPadding, responds to taps.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .clickable(onClick = { onClick() })
                .padding(start = leftPadding, end = 20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                Text(
                    text = option.name,
                    color = if (option.selected) {
                        colorResource(R.color.color_C40000)
                    } else {
                        colorResource(R.color.color_333333)
                    },
                    fontSize = displayService.getFontSize(14.0f).sp,
                    fontWeight = if (option.selected) FontWeight.Bold else FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
            Image(
                painter = painterResource(
                    if (option.selected) R.drawable.toggle_check else R.drawable.toggle_bg
                ),
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
        }
        // Separator under every row except the last one of its section
        if (!isLastInSection) {
            // The divider inset is a fixed 20dp, whatever leftPadding the row uses.
            HorizontalDivider(
                modifier = Modifier.padding(start = 20.dp),
                thickness = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC)
            )
        }
    }
}
