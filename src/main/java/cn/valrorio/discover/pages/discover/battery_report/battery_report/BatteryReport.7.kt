package cn.valrorio.discover.pages.discover.battery_report.battery_report

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.services.getDisplayService

private val BatteryRed = Color(0xFFC40000)
private val BatteryWhite = Color(0xFFFFFFFF)

@Composable
private fun BatteryActionButton(
    text: String,
    background: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Clip comes before background so the fill takes the 22 dp rounded corners.
    PressableBox(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(background),
        onClick = onClick
    ) {
        Text(
            text = text,
            color = BatteryWhite,
            fontSize = getDisplayService().getFontSize(14f).sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
private fun BatteryQueryButton(
    pkgCount: Int,
    priceText: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    PressableBox(
        modifier = modifier
            .clip(RoundedCornerShape(22.dp))
            .background(BatteryRed),
        onClick = onClick
    ) {
        // Only exactly zero puts the price inline. Any other count, negative included, gets the
        // two-line layout, e.g. 3 shows "剩余3次".
        if (pkgCount == 0) {
            Text(
                text = "开始查询($priceText)",
                color = BatteryWhite,
                fontSize = getDisplayService().getFontSize(14f).sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        } else {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text = "开始查询",
                    color = BatteryWhite,
                    fontSize = getDisplayService().getFontSize(14f).sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1
                )
                // The smaller second line sits 2 dp below. Neither line here sets an overflow,
                // unlike the single-line form.
                Text(
                    text = "剩余${pkgCount}次",
                    color = BatteryWhite,
                    fontSize = getDisplayService().getFontSize(11f).sp,
                    modifier = Modifier.padding(top = 2.dp),
                    maxLines = 1
                )
            }
        }
    }
}

// Centered box that darkens its background slightly while pressed.
@Composable
private fun PressableBox(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // Remembered so the same source feeds both the clickable and the pressed state across
    // recompositions; a new source each time would drop the pressed flag.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // The tint comes after the caller's clip and fill in the modifier chain, so it is drawn over
    // that fill and stays inside the rounded shape. With indication set to null, this tint is the
    // only press feedback.
    Box(
        modifier = modifier
            .background(if (pressed) Color.Black.copy(alpha = 0.08f) else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center,
        content = content
    )
}
