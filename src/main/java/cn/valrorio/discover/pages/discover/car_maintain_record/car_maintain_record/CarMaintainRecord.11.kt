package cn.valrorio.discover.pages.discover.car_maintain_record.car_maintain_record

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

private val MaintainRecordRed = Color(0xFFC40000)

// Pill-shaped button with a bold white label; dims slightly while pressed.
@Composable
private fun CapsuleButton(
    text: String,
    background: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The source must be remembered and shared with clickable, or the pressed state would never
    // change.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(if (pressed) background.copy(alpha = 0.82f) else background)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Query button: shows the price when no package uses remain, otherwise the remaining count.
// It is dimmed and not clickable while a query is running.
@Composable
private fun QueryButton(
    pkgCount: Int,
    price: Double,
    isQuery: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // The same interaction source is passed to clickable so its pressed state can be read here;
    // with indication = null there is no ripple, and the alpha change is the only press feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()

    Box(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(
                when {
                    // isQuery is checked before pressed, so the faded colour wins during a running
                    // query even if a press is still registered.
                    isQuery -> MaintainRecordRed.copy(alpha = 0.55f)
                    pressed -> MaintainRecordRed.copy(alpha = 0.82f)
                    else -> MaintainRecordRed
                }
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = !isQuery,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // The count line sits under the label, so the button's height has to fit two lines when
        // pkgCount > 0.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = if (pkgCount == 0) {
                    "开始查询(${formatPrice(price)})"
                } else {
                    "开始查询"
                },
                color = Color.White,
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = getDisplayService().getFontSize(16f).sp
            )
            // A negative pkgCount shows neither the price nor a remaining count, only the bare
            // label.
            if (pkgCount > 0) {
                Text(
                    text = "剩余${pkgCount}次",
                    color = Color.White,
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    lineHeight = getDisplayService().getFontSize(13f).sp
                )
            }
        }
    }
}
