package cn.valrorio.discover.pages.discover.car_maintain.permission

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.discover.R

/**
 * Background color of the add-member button while it is not pressed.
 */
private val MaintainRed = Color(0xFFC40000)

@Composable
private fun AddExternalMemberBar(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Background and border come before the paddings, so the white fill extends under the
    // navigation bar inset while the button sits above it.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(colorResource(R.color.color_FFFFFF))
            .border(width = 0.5.dp, color = colorResource(R.color.color_DCDCDC))
            .padding(start = 15.dp, end = 15.dp, top = 6.dp, bottom = 10.dp)
            .navigationBarsPadding(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 42dp height pairs with the 21dp corner radius inside, making fully rounded ends.
        PressableAddButton(
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp),
            onClick = onClick,
        )
    }
}

@Composable
private fun PressableAddButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Remembered so one source survives recomposition and is shared by clickable and the
    // pressed-state reader.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val backgroundColor =
        when (isPressed) {
            true -> colorResource(R.color.color_pressed)
            false -> MaintainRed
        }
    // Clip precedes background so the fill follows the rounded shape. With indication = null there
    // is no ripple, so the color swap is the only press feedback.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(21.dp))
            .background(backgroundColor)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Decorative icon: a null description leaves the Text as the spoken label.
        Image(
            painter = painterResource(R.drawable.add_member),
            contentDescription = null,
            modifier = Modifier
                .padding(end = 10.dp)
                .size(15.dp),
        )
        Text(
            text = "添加其他账本成员",
            color = Color.White,
            fontSize = getDisplayService().getFontSize(15f).sp,
            fontWeight = FontWeight.Bold,
            lineHeight = getDisplayService().getFontSize(16f).sp,
        )
    }
}
