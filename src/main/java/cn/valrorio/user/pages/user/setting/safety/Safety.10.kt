package cn.valrorio.user.pages.user.setting.safety

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.user.R

// A full-width clickable row with a title and a trailing arrow, optionally
// followed by a divider. Unspecified colours fall back to the theme resources.
@Composable
private fun SafetyArrowRow(title: String,
                           height: Dp = 54.dp,
                           showDivider: Boolean = true,
                           titleColor: Color = Color.Unspecified,
                           arrowColor: Color = Color.Unspecified,
                           onClick: () -> Unit) {
    val backgroundColor = colorResource(R.color.color_FFFFFF)
    // takeOrElse is inline, so colorResource can be called inside its lambda. It is read only when
    // the passed colour is Unspecified.
    val resolvedTitleColor = titleColor.takeOrElse { colorResource(R.color.color_333333) }
    val resolvedArrowColor = arrowColor.takeOrElse { colorResource(R.color.color_000000) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(color = backgroundColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // clickable comes before padding, so the full row, including its 15 dp side insets, is the
        // touch target. The divider below is outside the clickable area.
        Row(
            modifier = Modifier.fillMaxWidth()
                .height(height)
                .clickable { onClick() }
                .padding(horizontal = 15.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title all width left over after the arrow, so the arrow stays
            // at the trailing edge and a long title is cut to one line with an ellipsis.
            SafetyRowTitle(title = title, modifier = Modifier.weight(1f), color = resolvedTitleColor)
            Icon(tag = "\ueac3", size = 14f, color = resolvedArrowColor)
        }
        if (showDivider) {
            // Inset by 15 dp on each side to line up with the row's horizontal padding.
            DividerLine(left = 15.dp, right = 15.dp)
        }
    }
}

@Composable
private fun SafetyRowTitle(title: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified) {
    // Resolves the colour again so this title can be used on its own with the default colour.
    val resolvedColor = color.takeOrElse { colorResource(R.color.color_333333) }
    Text(text = title,
        modifier = modifier,
        color = resolvedColor,
        fontSize = getDisplayService().getFontSize(15f).sp,
        fontWeight = FontWeight.Bold,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1
    )
}
