package cn.valrorio.book.pages.book.car.create.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.book.R
import cn.valrorio.common.services.getDisplayService

// Button that runs onClick on tap and onLongClick on long press, with a hint below it.
@Composable
private fun CustomButton(s: String, onClick: () -> Unit, onLongClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Remembered so the same source survives recomposition. It is shared with
        // combinedClickable below, which emits the press interactions that the pressed state
        // reads.
        val source = remember { MutableInteractionSource() }

        val isPressed = collectIsPressedWithQuickTapAsState(interactionSource = source)

        // Indication is null, so swapping the background colour is the only press feedback.
        // Padding comes after combinedClickable, so the 5dp side padding still responds to taps.
        Row(
            modifier = Modifier
                .height(24.dp)
                .border(
                    width = 0.5.dp,
                    color = colorResource(id = R.color.color_F0F0F0),
                    shape = RoundedCornerShape(2.dp)
                )
                .background(
                    color = colorResource(id = if (isPressed.value) R.color.color_pressed else R.color.color_FFFFFF),
                    shape = RoundedCornerShape(2.dp)
                )
                .combinedClickable(
                    interactionSource = source,
                    indication = null,
                    onClick = onClick,
                    onLongClick = onLongClick
                )
                .padding(horizontal = 5.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Kept to one line because the row is fixed at 24dp high.
            Text(
                text = s,
                color = colorResource(id = R.color.color_333333),
                fontSize = getDisplayService().getFontSize(11f).sp,
                maxLines = 1,
                style = createFormCompactTextStyle
            )
        }

        // Both sizes go through the display service, 9 here against 11 above, so the hint stays
        // smaller than the label.
        Text(
            text = "长按编辑",
            modifier = Modifier.padding(top = 0.dp),
            color = colorResource(id = R.color.color_A9A9A9),
            fontSize = getDisplayService().getFontSize(9f).sp,
            style = createFormCompactTextStyle
        )
    }
}

@Composable
private fun ShareButton(s: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // Fixed at 38 by 34 dp whatever the label length.
        SmallOutlinedButton(
            s,
            Modifier
                .width(38.dp)
                .height(34.dp),
            onClick = onClick
        )
    }
}
