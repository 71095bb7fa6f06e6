package cn.valrorio.book.pages.book.attendance.askoff.askoff.components.askoff

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.displayService

// Date-range section of the ask-off form: a header with the leave day count and
// two tappable date boxes for the start and end date.
@Composable
private fun AskoffDateSection(
    state: AskoffFormState,
    onStartClick: () -> Unit,
    onEndClick: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        AskoffSectionHeader(
            "请假日期范围",
            "请假：${leaveDaysText(state)}天",
        )

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(45.dp)
                .background(colorResource(R.color.color_FFFFFF))
                .padding(horizontal = 15.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both date boxes take weight 1f, so they split the row equally and the "-" separator
            // keeps only its natural width.
            DatePeriodBox(
                value = state.startDate,
                onClick = onStartClick,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = "-",
                color = colorResource(R.color.color_000000),
                fontSize = displayService.getFontSize(14f).sp,
                modifier = Modifier.padding(horizontal = 5.dp),
            )
            DatePeriodBox(
                value = state.endDate,
                onClick = onEndClick,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

// Tappable date field; its background switches to the pressed colour while held.
@Composable
private fun DatePeriodBox(
    value: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Remembered so the same source survives recomposition; it is handed to clickable below, which
    // is what makes pressed track touches on this box.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val shape = RoundedCornerShape(4.dp)
    // Modifier order matters: clip comes before background so the fill follows the rounded
    // corners, and padding comes after clickable so the padded area still responds to taps. With
    // indication = null there is no ripple, so the pressed background is the only touch feedback.
    Row(
        modifier = modifier
            .height(36.dp)
            .clip(shape)
            .background(colorResource(if (pressed) R.color.color_pressed else R.color.color_FFFFFF))
            .border(
                width = 0.5.dp,
                color = colorResource(R.color.color_DCDCDC),
                shape = RoundedCornerShape(4.dp),
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Kept to one line with an ellipsis so a long value does not wrap inside the fixed 36dp
        // height.
        Text(
            text = value,
            color = colorResource(R.color.color_000000),
            fontSize = displayService.getFontSize(15f).sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Decorative arrow; a null contentDescription makes accessibility services skip it.
        Image(
            painter = painterResource(R.drawable.book_down),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 5.dp)
                .size(11.dp)
        )
    }
}
