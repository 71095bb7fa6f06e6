package cn.valrorio.user.pages.user.course.add

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.valrorio.common.components.DividerLine
import cn.valrorio.common.components.Icon
import cn.valrorio.common.services.getDisplayService
import cn.valrorio.user.R

/**
 * A 55dp tappable row showing the chosen course types, then a divider and a 10dp gap.
 */
@Composable
private fun CourseTypeRow(
    types: List<String>,
    onClick: () -> Unit,
    textColor: Color,
    pressedBackground: Color,
    dividerColor: Color,
    pageBackground: Color
) {
    // The row keeps its own interaction source so the pressed state can be read and drive the
    // background. With indication null there is no ripple, so the colour swap is the only press
    // feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(55.dp)
                .background(if (isPressed) pressedBackground else pageBackground)
                .clickable(interactionSource = interactionSource, indication = null) { onClick() }
                .padding(horizontal = 15.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("选择类目", fontSize = getDisplayService().getFontSize(15f).sp, color = textColor)
            // This spacer and the value text each take weight 1f, so the value gets at most half
            // the width left after the label. Longer values end in an ellipsis on one line.
            Spacer(Modifier.weight(1f))
            // An empty list shows the placeholder. Otherwise entries are joined by single spaces,
            // so ["A","B"] becomes "A B".
            Text(
                text = if (types.isEmpty()) "未选择" else types.joinToString(" "),
                modifier = Modifier.padding(start = 12.dp, end = 5.dp).weight(1f),
                fontSize = getDisplayService().getFontSize(15f).sp,
                color = textColor,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.End,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            // Trailing arrow glyph from the icon font
            Icon("\ueac3", 13f, colorResource(R.color.color_8B8B8B))
        }
        DividerLine(0f, 0f, 0f, dividerColor, pageBackground)
        Spacer(Modifier.height(10.dp))
    }
}
